/*
 * Serves hydrometry station threshold requests: each handler takes a JSON message and returns a
 * JSON reply as a string. Handlers that name a station first parse the message with a Reads. They
 * then look the station up through the hydrological station DAO, and only after that call the
 * threshold DAO, keyed by the found station's id as a string plus the hydrometry station type. A
 * parse failure is logged and answered with {"error":400}, and an unknown station with
 * {"error":404}. The headers, module and user arguments are not read.
 */
package station

import javax.inject.Inject

import fr.belrabex.daeau.hydrometry.itf.HydrologicalStationDao
import fr.belrabex.daeau.station.threshold.StationThreshold
import fr.belrabex.daeau.station.itf.StationThresholdDao
import fr.belrabex.rabbitmq.util.LogUtil
import fr.belrabex.utils.{CommonReadUtil, StationTypeUtil}
import play.api.libs.functional.syntax._
import play.api.libs.json._

class ThresholdController @Inject() (implicit logUtil: LogUtil, hydrologicalStationDao : HydrologicalStationDao,
                                     stationThresholdDao: StationThresholdDao){

  import CommonReadUtil.idReads
  /**
   * Expects {"id": number, "thresholds": [...]}; a missing field or a wrong type makes validate
   * fail, which leads to the 400 branch.
   */
  val thresholdInputRead: Reads[(Double, Seq[StationThreshold])] = (
    (JsPath \ "id").read[Double] and
      (JsPath \ "thresholds").read[Seq[StationThreshold]]
    ).tupled

  /**
   * Same shape with an extra integer dataType, which is passed on to updateWithDataType.
   */
  val thresholdDataTypeInputRead: Reads[(Double, Int, Seq[StationThreshold])] = (
    (JsPath \ "id").read[Double] and
      (JsPath \ "dataType").read[Int] and
      (JsPath \ "thresholds").read[Seq[StationThreshold]]
    ).tupled

  def getHydrologicalThreshold(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate(idReads).fold(
      error => {
        logUtil.error("Can't validate id for having hydrological threshold :\n" + JsError.toJson(error).toString); Json.obj("error" -> 400).toString
      },
      id => hydrologicalStationDao.get(id) match {
        // The threshold lookup uses the stored station's id rendered as a string, not the raw
        // request value.
        case Some(hydro) => Json.toJson(stationThresholdDao.get(hydro.id.toString, StationTypeUtil.HYDROMETRY)).toString
        case None => logUtil.error("Can't find hydrometer with id :\n" + id.toString); Json.obj("error" -> 404).toString
      }
    )
  }

  def getHydrologicalThresholds(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    // Takes nothing from the message and returns the thresholds of all hydrometry stations.
    Json.toJson(stationThresholdDao.getAllStationThresholds(StationTypeUtil.HYDROMETRY)).toString
  }

  def updateHydrologicalThresholds(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate(thresholdInputRead).fold(
      error => {
        logUtil.error("Can't validate id for having hydrological threshold :\n" + JsError.toJson(error).toString); Json.obj("error" -> 400).toString
      },
      idAndThresholdSeq => hydrologicalStationDao.get(idAndThresholdSeq._1) match {
        case Some(hydro) =>
          // The reply carries the DAO's update result, while insert and delete are always reported
          // as 0.
          Json.obj(
            "update" -> stationThresholdDao.update(hydro.id.toString, StationTypeUtil.HYDROMETRY, idAndThresholdSeq._2),
            "insert" -> 0,
            "delete" -> 0
          ).toString
        case None => logUtil.error("Can't find hydrometer with id : "+idAndThresholdSeq._1); Json.obj("error" -> 404).toString
      }
    )
  }

  def updateDataTypeHydrologicalThresholds(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate(thresholdDataTypeInputRead).fold(
      error => {
        logUtil.error("Can't validate id for having hydrological dataType threshold :\n" + JsError.toJson(error).toString); Json.obj("error" -> 400).toString
      },
      idAndDataTypeAndThresholdSeq => hydrologicalStationDao.get(idAndDataTypeAndThresholdSeq._1) match {
        case Some(hydro) =>
          // Same reply shape as the plain update, with the dataType from the message narrowing the
          // update.
          Json.obj(
            "update" -> stationThresholdDao.updateWithDataType(hydro.id.toString, StationTypeUtil.HYDROMETRY,
              idAndDataTypeAndThresholdSeq._2, idAndDataTypeAndThresholdSeq._3),
            "insert" -> 0,
            "delete" -> 0
          ).toString
        case None => logUtil.error("Can't find hydrometer with id : "+idAndDataTypeAndThresholdSeq._1); Json.obj("error" -> 404).toString
      }
    )
  }
}
