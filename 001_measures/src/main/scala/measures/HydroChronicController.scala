/*
 * Handles hydrometry measure requests: each public method takes a JSON message, validates it with
 * a Play JSON Reads, calls a chronic DAO or HydrometryUtils, and returns the outcome as a JSON
 * string. Validation failures never reach a DAO; they come back as an error JSON instead. Read
 * methods turn measures into light JSON objects, optionally in chart form. Write methods report
 * counts under the keys update, insert and delete. The headers, module and user parameters are
 * taken by every handler but not read here.
 */
package measures

import javax.inject.Inject

import fr.belrabex.daeau.administration.itf.SieauParametersDao
import fr.belrabex.daeau.hydrometry.chronic.{HydroChronicDao, HydroChronicMeasure, HydroChronicMeasureInput}
import fr.belrabex.daeau.station.domain.MeasuresParams
import fr.belrabex.daeau.station.itf.StationThresholdDao
import fr.belrabex.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.belrabex.utils.CommonReadUtil._
import fr.belrabex.utils.{DateTimeFormatUtil, HydrometryUtils, StringUtil}
import measures.HydroMeasuresInput.format
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._

/**
 * All collaborators are injected as implicit constructor parameters, so they are also in implicit
 * scope for calls made inside the class.
 */
class HydroChronicController @Inject() (implicit logUtil: LogUtil, hydroChronicDao: HydroChronicDao,
                     stationThresholdDao: StationThresholdDao, sieauParametersDao: SieauParametersDao,
                                        chronicHydroSpecificDao: ChronicHydroSpecificDao) {

  /**
   * Body shape for addOrUpdateMeasures: the acting user plus the list of measures to write, as a
   * (user, measures) tuple.
   */
  val hydrologicalStationMeasureReads: Reads[(String, Seq[HydroChronicMeasureInput])] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "hydroChronicMeasure").read[Seq[HydroChronicMeasureInput]]
    ).tupled

  /**
   * Reads both code and user, but getCheckDataType only uses the code.
   */
  val hydrologicalCheckDataType: Reads[(Int, String)] = (
    (JsPath \ "code").read[Int] and
      (JsPath \ "user").read[String]
    ).tupled

  /**
   * Fills MeasuresParams field by field from the validated input, so a new filter in
   * HydroMeasuresInput must also be copied here to take effect.
   */
  def getMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[HydroMeasuresInput].fold(
      error => ErrorUtil.jsonError(s"Error while reading hydro measures input : ${error.toString}", 400),
      input =>  {
        val measures = HydrometryUtils.getHydroMeasures(
          new MeasuresParams(
            stationId = input.stationId, dataType = input.dataType, startDate = input.startDate, endDate = input.endDate,
            validOnly = input.validOnly, qualifications = input.qualifications, status = input.status,
            groupFunc = input.groupFunc, calculationStartDate = input.calculationStartDate,
            calculationEndDate = input.calculationEndDate, codepoint = input.codepoint,
            distinctByCodePoint = input.distinctByCodePoint, startEnveloppe = input.startEnveloppe,
            endEnveloppe = input.endEnveloppe
          ), hydroChronicDao, sieauParametersDao
        )
        // chartMode is optional; only an explicit true selects the chart form, and None or false
        // give the plain light form.
        if (input.chartMode.contains(true)) {
          // The array is built by joining stringified items with commas, so an empty result yields
          // "[]".
          s"[${measures.map(m => StringUtil.stringify(toChartMeasure(m).toLight)).mkString(",")}]"
        }
        else {
          s"[${measures.map(m => StringUtil.stringify(m.toLight)).mkString(",")}]"
        }
      }
    )
  }

  /**
   * Multi-station variant: the measures of each station id are fetched one by one and concatenated
   * in the order the ids are given.
   */
  def getHydrometersMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[HydrosMeasuresInput].fold(
      error => ErrorUtil.jsonError(s"Error while reading hydro measures input : ${error.toString}", 400),
      input =>  {
        // Unlike getMeasures, the qualifications, status and calculation dates are not passed on,
        // so those filters keep their MeasuresParams defaults here.
        val measures = input.stationIds.flatMap(
          (stationId) => HydrometryUtils.getHydroMeasures(new MeasuresParams(
            stationId = stationId, dataType = input.dataType, startDate = input.startDate, endDate = input.endDate,
            validOnly = input.validOnly, groupFunc = input.groupFunc, codepoint = input.codepoint,
            distinctByCodePoint = input.distinctByCodePoint, startEnveloppe = input.startEnveloppe,
            endEnveloppe = input.endEnveloppe
          ), hydroChronicDao, sieauParametersDao)
        )
        if (input.chartMode.contains(true)) {
          s"[${measures.map(m => StringUtil.stringify(toChartMeasure(m).toLight)).mkString(",")}]"
        }
        else {
          s"[${measures.map(m => StringUtil.stringify(m.toLight)).mkString(",")}]"
        }
      }
    )
  }

  /**
   * Copies a measure into HydroChartMeasure, wrapping hydroId in Some because the chart type takes
   * it as an Option.
   */
  private def toChartMeasure(measure: HydroChronicMeasure) = {
    HydroChartMeasure(Some(measure.hydroId), measure.date, measure.value, measure.codepoint, measure.status,
      measure.qualification, measure.initialPoint)
  }

  def getMeasuresStats(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    // The message is read with idReads from CommonReadUtil, which yields a single integer station
    // id.
    message.validate[Int](idReads).fold(
      error => ErrorUtil.jsonError(s"Error while reading pluvio id : ${error.toString}", 400),
      id => {
        Json.toJson(hydroChronicDao.getMeasuresStats(id)).toString()
      }
    )
  }

  def addOrUpdateMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // On a bad body only a generic line is logged, without the validation details, and the caller
    // gets {"error":400}.
    message.validate(hydrologicalStationMeasureReads).fold(
      error => {
        logUtil.error(s"Error validate Json to get Hydrological measure :\n")
        Json.obj("error" -> 400).toString()
      },
      hydrologyFromRest => {
        // updateMeasures returns a pair whose first element is reported as inserted and second as
        // updated; for example (3, 5) becomes {"update":5,"insert":3,"delete":0}.
        val nbMeasures = hydroChronicDao.updateMeasures(hydrologyFromRest._2, hydrologyFromRest._1)
        Json.obj("update" -> nbMeasures._2, "insert" -> nbMeasures._1, "delete" -> 0).toString()
      }
    )
  }

  /**
   * Purges measures of one station matching the date range, data type, code point and
   * selectFilters, and reports the DAO's count under delete.
   */
  def purgeHydrometerAllMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[HydrometerValidationMeasuresInput].fold(
      error => {
        logUtil.error(s"Error validate Json to get bss or dates input for raw measures purge :\n" +
          s"${message.toString}${JsError.toJson(error).toString()}${message.toString}")
        Json.obj("error" -> 400).toString()
      },
      input => {
        val updatedMeasures = hydroChronicDao.purgeMeasures(input.id, input.startDate, input.endDate,
          input.dataType, input.codepoint, input.selectFilters)
        Json.obj("update" -> 0, "insert" -> 0, "delete" -> updatedMeasures).toString()
      }
    )
  }

  def deleteHydrometerAllMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The body is a bare JSON array of measures, not an object, so each listed measure is handed
    // to deleteMeasures.
    message.validate[Seq[HydroChronicMeasureInput]].fold(
      error => {
        logUtil.error(s"Error validate Json to get bss or dates input for raw measures delete :\n" +
          s"${message.toString}${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      measures => {
        val result = hydroChronicDao.deleteMeasures(measures)
        Json.obj("update" -> 0, "insert" -> 0, "delete" -> result).toString
      }
    )
  }

  /**
   * The DAO's count from resetMeasures is reported under insert, not update, so callers read the
   * reset total from that key.
   */
  def resetHydrometerAllMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[HydrometerValidationMeasuresInput].fold(
      error => {
        logUtil.error(s"Error validate Json to get bss or dates input for raw measures reset :\n" +
          s"${message.toString}${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      input => {
        val updatedMeasures = hydroChronicDao.resetMeasures(input.id, input.startDate, input.endDate, input.dataType, input.codepoint,
          input.user, input.selectFilters)
        Json.obj("update" -> 0, "insert" -> updatedMeasures, "delete" -> 0).toString()
      }
    )
  }

  /**
   * ids and dataType are required, while validOnly may be absent and then passes as None.
   */
  val hydroLastMeasuresRead: Reads[(
    Seq[Int], Int, Option[Boolean]
    )] = (
    (JsPath \ "ids").read[Seq[Int]] and
      (JsPath \ "dataType").read[Int] and
        (JsPath \ "validOnly").readNullable[Boolean]
    ).tupled

  def getLastMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate(hydroLastMeasuresRead).fold(
      error => ErrorUtil.jsonError(s"Can't read hydro ids list : ${error.toString}"),
      read => {
        // getLastMeasure runs once per id with no date bounds (both None), and flatMap drops any
        // id that yields nothing, so the output can be shorter than ids.
        Json.toJson(
          read._1.flatMap(id => hydroChronicDao.getLastMeasure(id, read._2, None, None, read._3))
        ).toString
      }
    )
  }

  /**
   * The optional date must match DateTimeFormatUtil.datetimeFormat; if the key is absent it reads
   * as None rather than failing.
   */
  val idsAndDateRead: Reads[(Seq[Int], Option[DateTime])] = (
    (JsPath \ "ids").read[Seq[Int]] and
      (JsPath \ "date").readNullable[DateTime](DateTimeFormatUtil.datetimeFormat)
    ).tupled

  def getSituationLastMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate(idsAndDateRead).fold(
      error => ErrorUtil.jsonError(s"Can't read hydro ids list : ${error.toString}"),
      read => {
        // Unlike getLastMeasures, the whole id list goes to the specific DAO in one call together
        // with the optional date.
        val result = chronicHydroSpecificDao.getLastMeasures(read._1, read._2)
        Json.toJson(result).toString
      }
    )
  }

  def getCheckDataType(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate(hydrologicalCheckDataType).fold(
      error => ErrorUtil.jsonError(s"Error while reading pluvio id : ${error.toString}", 400),
      read => {
        Json.toJson(chronicHydroSpecificDao.getCheckDataType(read._1)).toString()
      }
    )
  }

  /**
   * Reads the station id, an occurence string and an occurrence count, passed unchanged to
   * getHydroLinkedMeasures.
   */
  val hydroIdOccurenceRead: Reads[(Int, String, Int)] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "occurence").read[String] and
      (JsPath \ "nbOccurence").read[Int]
    ).tupled

  /**
   * Failures are logged with the JSON validation errors only, not the message, and return
   * {"error":400}.
   */
  def getHydroLinkedMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate(hydroIdOccurenceRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get id or occurence or nb occurence :\n" +
          s"${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      read => {
        val result = hydroChronicDao.getHydroLinkedMeasures(read._1, read._2, read._3)
        Json.toJson(result).toString
      }
    )
  }

}
