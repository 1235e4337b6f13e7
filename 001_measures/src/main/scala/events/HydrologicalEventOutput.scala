/*
 * Pairs a stored event with its station's codehydro. It is read from a row by extending
 * HydrologicalEvent.parser, and written as the event's JSON object plus a stationCode field.
 */
package events

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.hydrometry.domain.HydrologicalEvent
import play.api.libs.json.{JsObject, Json, Writes}

/** An event with the code (codehydro) of its station. */
case class HydrologicalEventOutput(event: HydrologicalEvent, stationCode: Option[String])

object HydrologicalEventOutput {
  /** The event's fields plus stationCode. */
  implicit val writes: Writes[HydrologicalEventOutput] =
    output => Json.toJson(output.event).as[JsObject] + ("stationCode" -> Json.toJson(output.stationCode))

  val parser: RowParser[HydrologicalEventOutput] =
    // The row must carry a codehydro column next to the event's columns; a null there gives None.
    HydrologicalEvent.parser ~ get[Option[String]]("codehydro") map {
      case event ~ stationCode => HydrologicalEventOutput(event, stationCode)
    }
}
