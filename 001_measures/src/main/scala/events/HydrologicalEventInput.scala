/*
 * Decodes the JSON body that creates a hydrological event: the station code, a required date and
 * many optional event fields. hydrologicalEventReads reads an {"event", "user"} envelope and pairs
 * the decoded event with the user's login. The DateTime fields rely on implicit formats imported
 * from DateTimeFormatUtil.
 */
package events

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.belrabex.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

/** A new event of the station `code`; its number is given by the insert. */
case class HydrologicalEventInput(code: Double, date: DateTime, volt: Option[Double], comment: Option[String],
                                  chgtpiles: Option[Boolean], graph: Option[Boolean], bankExport: Option[Boolean],
                                  eventType: Option[String], problem: Option[String], solution: Option[String],
                                  eventHour: Option[DateTime], razstation: Option[Boolean], valeurcalee: Option[Double],
                                  sondeTemperature: Option[Double], centralTemperature: Option[Double],
                                  contactCode: Option[Int], ns: Option[Double], nc: Option[Double],
                                  campaignCode: Option[Int], endDate: Option[DateTime])

object HydrologicalEventInput {
  /**
   * This is the implicit reader that hydrologicalEventReads uses for the "event" object. code and
   * date are not Options, so an event lacking either fails to decode.
   */
  implicit val reads: Reads[HydrologicalEventInput] = Jsonx.formatCaseClass[HydrologicalEventInput]

  /** {"event": {...}, "user": "..."} */
  val hydrologicalEventReads: Reads[(HydrologicalEventInput, String)] =
    ((JsPath \ "event").read[HydrologicalEventInput] and (JsPath \ "user").read[String]).tupled
}
