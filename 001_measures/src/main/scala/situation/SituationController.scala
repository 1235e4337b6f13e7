/*
 * Answers hydrometry situation requests. Each handler decodes the JSON message with one of the
 * Reads fields, queries SituationDao (and StationThresholdDao for station situations) and returns
 * the result serialized as a JSON string. When decoding fails, the handler returns the text from
 * ErrorUtil.jsonError instead of throwing. The headers, module and user arguments are never read.
 */
package situation

import javax.inject.Inject

import fr.belrabex.daeau.station.itf.StationThresholdDao
import fr.belrabex.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.belrabex.utils.DateTimeFormatUtil.datetimeFormat
import fr.belrabex.utils.StationTypeUtil
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

class SituationController @Inject()(implicit logUtil: LogUtil,
                                    situationDao: SituationDao,
                                    stationThresholdDao: StationThresholdDao) {

  /**
   * Uses none of its arguments, so any message gives the same key figures.
   */
  def getKeyFigures(message: JsValue, headers: Map[String, Any], module: String, user: String) = {
      Json.toJson(situationDao.getKeyFigures).toString
  }

  def getCountObservations(message: JsValue, headers: Map[String, Any], module: String, user: String) = {
    Json.toJson(situationDao.getCountObservations).toString
  }

  /**
   * All four fields are required, so a payload without "user" fails validation even though the
   * handler discards that value.
   */
  val situationRead: Reads[(DateTime, String, Seq[Int], Int)] = (
    (JsPath \ "date").read[DateTime] and
      (JsPath \ "user").read[String] and
      (JsPath \ "hydroIds").read[Seq[Int]] and
      (JsPath \ "dataType").read[Int]
    ).tupled

  def getHydroSituation(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(situationRead).fold(
      error => ErrorUtil.jsonError("Can't read hydro situation : " + error.toString()),
      params => {
        val (date, _, hydrometersIds, dataType) = params
        // Thresholds are loaded for every hydrometry station, not only the requested ids, and the
        // DAO receives both.
        val thresholds = stationThresholdDao.getAllStationThresholds(StationTypeUtil.HYDROMETRY)
        val results = situationDao.getHydroSituation(hydrometersIds, date, thresholds, dataType)
        Json.toJson(results).toString
      }
    )

  /**
   * The ids are decoded as Longs, while the other payloads carry hydroIds as Ints.
   */
  val longIdsRead: Reads[Seq[Long]] =
    (JsPath \ "ids").read[Seq[Long]]

  def getHydrometersSituation(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(longIdsRead).fold(
      error =>
        ErrorUtil.jsonError("Can't read hydro ids list : " + error.toString()),
      hydrometerIds => {
        val results = situationDao.getHydrometerMeasuresSituation(hydrometerIds)
        Json.toJson(results).toString
      }
    )

  val situationDaysRead: Reads[(DateTime, Int, String, Seq[Int], Int)] = (
    (JsPath \ "date").read[DateTime] and
      (JsPath \ "nbDays").read[Int] and
      (JsPath \ "user").read[String] and
      (JsPath \ "hydroIds").read[Seq[Int]] and
      (JsPath \ "dataType").read[Int]
    ).tupled

  def getHydroDaySituation(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(situationDaysRead).fold(
      error => ErrorUtil.jsonError("Can't read hydro days situation : " + error.toString()),
      params => {
        // The DAO takes dataType before the date here, which is the reverse of the
        // getHydroSituation argument order.
        val (date, nbDays, _, hydrometersIds, dataType) = params
        val result = situationDao.getHydroDaySituation(hydrometersIds, dataType, date, nbDays)
        Json.toJson(result).toString
      }
    )
  }
}
