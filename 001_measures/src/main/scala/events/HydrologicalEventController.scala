package events

/**
  * Package which stock all classes for event Hydrologic like Controller, Dao or Pojo
  */

import javax.inject.Inject

import station.MailDao
import fr.belrabex.daeau.administration.itf.SieauParametersDao
import fr.belrabex.daeau.campaign.domain.input.CampaignInput._
import fr.belrabex.daeau.hydrometry.domain.HydrologicalEvent
import fr.belrabex.daeau.hydrometry.itf.HydrologicalStationDao
import fr.belrabex.rabbitmq.util.LogUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._
import _root_.util.ErrorUtil

/**
  * Hydrological Event Controller. All a way managed like hydrological event, which is a special event, can be represent
  * like succession of non-measure on a period
  *
  * @param logUtil Logger
  * @param hydrologicalEventDao Access to database for event
  * @param hydrologicalStationDao Access to database for hydrological station
  * @param sieauParametersDao Access to database for parameters
  * @param mailDao Send mail
  */
class HydrologicalEventController @Inject() (implicit logUtil: LogUtil, sieauParametersDao: SieauParametersDao,
                                        hydrologicalStationDao: HydrologicalStationDao, mailDao: MailDao,
                                        hydrologicalEventDao: HydrologicalEventDao) {

  import fr.belrabex.utils.EventUtil._
  import fr.belrabex.utils.CommonReadUtil._

  /**
    * Get all events for a specify hydrological station
    * @param message
    * {
    *   idStation: Int
    * }
    * @return All of events link with hydrological station
    */
  def getEvents(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // A message that fails validation gets the string {"error":400} as its reply. Nothing is
    // thrown.
    message.validate(idReads).fold(
      error => {
        logUtil.error("Error validate Json to get Events :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      code => {
        logUtil.info("Get Events for piezometer " + code)
        Json.toJson(hydrologicalEventDao.find(code)).toString()
      }
    )
  }

  /**
    * Get all events link with hydrological station
    * @return All of events
    */
  def getAllEvents(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(hydrologicalEventDao.getAll()).toString()
  }

  /**
    * Get all events for a specify campaign
    * @param message
    * {
    *   campaignId: Double
    * }
    * @return All of events link with campaign
    */
  def getEventsByCampaign(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // idAndUserRead yields a pair. The first item is the campaign id and the second is the user
    // that findByCampaign filters with.
    message.validate(idAndUserRead).fold(
      error => {
        logUtil.error("Error validate Json to get Events by campaign code :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      campaignId => {
        logUtil.info("Get Events for hydrological station by campaign code" + campaignId._1)
        Json.toJson(hydrologicalEventDao.findByCampaign(campaignId._1, campaignId._2)).toString()
      }
    )
  }

  /**
   * Both fields are required and read as Double. If either is missing or is not a number, getEvent
   * and deleteEvent answer with an error.
   */
  val hydrologicalEventReads: Reads[(Double, Double)] = (
    (JsPath \ "hydrologicalStationId").read[Double] and
      (JsPath \ "eventId").read[Double]
    ).tupled

  /**
    * Get a events for a specify hydrological station and a specify event
    * @param message
    * {
    *   hydrologicalStationId: Double,
    *   eventId: Double
    * }
    * @return A event link with hydrological station
    */
  def getEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(hydrologicalEventReads).fold(
    error => {
      logUtil.error("Error validate Json to get Event :\n" + JsError.toJson(error).toString())
      Json.obj("error" -> 400).toString
    },
    ids => {
      logUtil.info("Get event " + ids._2 + " for hydrological station " + ids._1)
      Json.toJson(hydrologicalEventDao.find(ids._1, ids._2)).toString()
    }
    )
  }

  /**
    * Insert a new event for one piezometer
    * @param message
    * {
    *   idStation: Int,
    *   date: Date dd/mm/yyyy,
    *   time: String "hh:mm",
    *   comment: String,
    *   idName: String,
    *   isImported: Boolean,
    *   isValidated: Boolean
    * }
    * @return id event
    */
  def addEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The reads yield (input, user). The returned id comes from the DAO insert and is sent back as
    // eventId.
    message.validate(HydrologicalEventInput.hydrologicalEventReads).fold(
      error => {
        logUtil.error("Error validate Json to add Event :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      hydrologicalEventInputAndUser => {
        val id = hydrologicalEventDao.insert(hydrologicalEventInputAndUser._1, hydrologicalEventInputAndUser._2)
        logUtil.info("Insert new event for hydrological station : " + hydrologicalEventInputAndUser._1.code)
        Json.obj("eventId" -> id).toString
      }
    )
  }

  /**
    * Update a event for a piezometer
    * @param message
    * {
    *   idStation: Int,
    *   idEvent: Int
    *   date: Date dd/mm/yyyy,
    *   time: String "hh:mm",
    *   comment: String,
    *   idName: String,
    *   isImported: Boolean,
    *   isValidated: Boolean
    * }
    * @return success or error
    */
  def updateEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The update handler reads its message with the domain HydrologicalEvent reads, not
    // HydrologicalEventInput.
    message.validate(HydrologicalEvent.hydrologicalEventUserReads).fold(
      error => {
        logUtil.error("Error validate Json to add Event :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      hydroEvent => {
        // Checking that the event exists first turns an update of a missing event into a 404
        // reply.
        hydrologicalEventDao.find(hydroEvent._1.code, hydroEvent._1.number) match {
          case Some(_) =>
            hydrologicalEventDao.update(hydroEvent._1, hydroEvent._2)
            logUtil.info("Update event " + hydroEvent._1.number + " for piezometer : " + hydroEvent._1.code)
            // Success is also sent under the "error" key, with the value 200, so callers read one
            // key for every outcome.
            Json.obj("error" -> 200).toString()
          case None =>
            logUtil.error("Can't update event cause not found event " + hydroEvent._1.number +
              " on hydrological station " + hydroEvent._1.code)
            Json.obj("error" -> 404).toString()
        }
      }
    )
  }

  /**
    * Delete a event for a specify hydrological station
    * @param message
    * {
    *   hydrologicalStationId: Double,
    *   eventId: Double
    * }
    * @return number of line deleted
    */
  def deleteEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The reply has the same update/insert/delete count shape as other writes. Only "delete" can
    // be non-zero, and it holds the number of rows the DAO removed.
    message.validate(hydrologicalEventReads).fold(
      error => {
        // Unlike the other handlers, a validation failure here is built by ErrorUtil.getJsonError
        // rather than {"error":400}.
        ErrorUtil.getJsonError(logUtil, "Can't get installation id or event id")
      },
      eventId => Json.obj(
        "update" -> 0,
        "insert" -> 0,
        "delete" -> hydrologicalEventDao.delete(eventId._1, eventId._2)
        ).toString()
    )
  }

  /**
    * Send a certain event by mail
    * @param message
    * {
    *   idEvent: Int,
    *   idInstallation: Int,
    *   mail: String
    * }
    * @return success or error
    */
  def sendByMail(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The tuple order is (event id, station id, emails). The DAO find takes the station first, so
    // the first two items are passed swapped.
    message.validate(eventIdAndStationIdAndEmailRead).fold(
      error => {
        logUtil.error("Error validate Json to send Event by mail :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      eventAndStationAndEmails => {
        // The event is checked before the station. Either one missing gives a 404, and no mail is
        // sent.
        hydrologicalEventDao.find(eventAndStationAndEmails._2, eventAndStationAndEmails._1) match {
          case Some(event) =>
            hydrologicalStationDao.get(eventAndStationAndEmails._2) match {
              case Some(station) =>
                // Parameters are loaded once and shared by every mail. If the email list is empty,
                // nothing is sent and the reply is still 200.
                val parameters = sieauParametersDao.getAll()
                eventAndStationAndEmails._3.foreach(mail => mailDao.sendMail(mail, event, station, parameters))
                Json.obj("success" -> 200).toString()
              case None =>
                logUtil.debug("Error hydro: " + eventAndStationAndEmails._2 + " not found")
                Json.obj("error" -> 404).toString()
            }
          case None =>
            logUtil.debug("Error event: " + eventAndStationAndEmails._1 + " not found for hydro: " +
              eventAndStationAndEmails._2)
            Json.obj("error" -> 404).toString()
        }
      }
    )
  }
}
