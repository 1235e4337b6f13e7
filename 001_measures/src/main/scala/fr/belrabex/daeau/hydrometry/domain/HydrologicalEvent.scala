/*
 * Models an event recorded on a hydrometric station, keyed by station code and a per-station
 * number, with optional dates, readings, flags, texts and links to a contact and a campaign. It
 * converts both ways to JSON through the Jsonx macro and reads an {"event", "user"} body. It also
 * builds itself from a database row by column name.
 */
package fr.belrabex.daeau.hydrometry.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{Format, JsPath, Reads}

/** An event of a hydrometric station (a row of evenements_hydro), numbered per station. */
case class HydrologicalEvent(code: Double, number: Double, date: Option[DateTime], endDate: Option[DateTime],
                             volt: Option[Double], comment: Option[String], chgtpiles: Option[Boolean],
                             graph: Option[Boolean], bankExport: Option[Boolean], eventType: Option[String],
                             problem: Option[String], solution: Option[String], eventHour: Option[DateTime],
                             razstation: Option[Boolean], valeurcalee: Option[Double], sondeTemperature: Option[Double],
                             centralTemperature: Option[Double], contactCode: Option[Int], ns: Option[Double],
                             nc: Option[Double], closeDate: Option[DateTime], campaignCode: Option[Int])

object HydrologicalEvent {
  /**
   * This is the reader behind hydrologicalEventUserReads and the writer HydrologicalEventOutput
   * extends; the JSON keys are the field names.
   */
  implicit val format: Format[HydrologicalEvent] = Jsonx.formatCaseClass[HydrologicalEvent]

  /** {"event": {...}, "user": "..."} */
  val hydrologicalEventUserReads: Reads[(HydrologicalEvent, String)] =
    ((JsPath \ "event").read[HydrologicalEvent] and (JsPath \ "user").read[String]).tupled

  val parser: RowParser[HydrologicalEvent] =
    // codestation and numero are required, so a null in either fails the row; all other columns
    // may be null. Several French columns map to English fields, e.g. dateevenement to date,
    // commentaires to comment, graphique to graph, type to eventType and datecloture to closeDate.
    get[Double]("codestation") ~ get[Double]("numero") ~ get[Option[DateTime]]("dateevenement") ~
      get[Option[DateTime]]("datefin") ~ get[Option[Double]]("volt") ~ get[Option[String]]("commentaires") ~
      get[Option[Boolean]]("chgtpiles") ~ get[Option[Boolean]]("graphique") ~ get[Option[Boolean]]("exportbanque") ~
      get[Option[String]]("type") ~ get[Option[String]]("probleme") ~ get[Option[String]]("solution") ~
      get[Option[DateTime]]("heureevenement") ~ get[Option[Boolean]]("razstation") ~ get[Option[Double]]("valeurcalee") ~
      get[Option[Double]]("temperaturesonde") ~ get[Option[Double]]("temperaturecentrale") ~
      get[Option[Int]]("codecontact") ~ get[Option[Double]]("ns") ~ get[Option[Double]]("nc") ~
      get[Option[DateTime]]("datecloture") ~ get[Option[Int]]("codecampagne") map {
      case code ~ number ~ date ~ endDate ~ volt ~ comment ~ chgtpiles ~ graph ~ bankExport ~ eventType ~ problem ~
        solution ~ eventHour ~ razstation ~ valeurcalee ~ sondeTemperature ~ centralTemperature ~ contactCode ~ ns ~
        nc ~ closeDate ~ campaignCode =>
        // Arguments follow the case class's field order, which matches the column order, with
        // closeDate before campaignCode.
        HydrologicalEvent(code, number, date, endDate, volt, comment, chgtpiles, graph, bankExport, eventType, problem,
          solution, eventHour, razstation, valeurcalee, sondeTemperature, centralTemperature, contactCode, ns, nc,
          closeDate, campaignCode)
    }
}
