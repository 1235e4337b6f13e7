/*
 * Pairs a station with a contributor. The parser builds it from codestation and codeintervenant,
 * which must both be non-null, and the Writes turns it into JSON.
 */
package fr.belrabex.daeau.station.links.contributor

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, Writes}

/** A contributor linked to a station (a row of stations_intervenants). */
case class StationContributorLink(idStation: Int, idContributor: Int)

object StationContributorLink {
  implicit val format: Writes[StationContributorLink] = Json.writes[StationContributorLink]

  val parser: RowParser[StationContributorLink] = get[Int]("codestation") ~ get[Int]("codeintervenant") map {
    case idStation ~ idContributor => StationContributorLink(idStation, idContributor)
  }
}
