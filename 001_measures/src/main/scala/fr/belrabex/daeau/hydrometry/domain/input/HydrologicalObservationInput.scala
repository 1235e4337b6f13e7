/*
 * Carries one station observation between JSON and the database. The implicit Format reads and
 * writes it, and the row parser builds it from an observation query's columns, where a null id or
 * idevent becomes None.
 */
package fr.belrabex.daeau.hydrometry.domain.input

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/** An observation of a hydrometric station (a row of hydro_observations); id is None before creation. */
case class HydrologicalObservationInput(id: Option[Int], stationId: Int, observationDate: DateTime,
                                        observationType: Int, observationCode: Int, eventId: Option[Int])

object HydrologicalObservationInput {
  implicit val format: Format[HydrologicalObservationInput] = Json.format[HydrologicalObservationInput]

  /**
   * The chain reads the columns by name in the order of the case pattern below; codestation,
   * dateobservation, typeobservation and codeobservation must be non-null.
   */
  val parser: RowParser[HydrologicalObservationInput] =
    get[Option[Int]]("id") ~ get[Int]("codestation") ~ get[DateTime]("dateobservation") ~
      get[Int]("typeobservation") ~ get[Int]("codeobservation") ~ get[Option[Int]]("idevent") map {
      case id ~ stationId ~ date ~ obsType ~ code ~ eventId => HydrologicalObservationInput(id, stationId, date, obsType, code, eventId)
    }
}
