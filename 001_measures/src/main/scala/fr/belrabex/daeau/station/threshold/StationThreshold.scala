package fr.belrabex.daeau.station.threshold

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json}

/** A threshold of a station (`id` is the station id) for a data type (`dataType`, none for the default one). */
case class StationThreshold(id: Option[Int], name: Option[String], value: Option[Double], color: Option[String], dataType: Option[String])

object StationThreshold {
  implicit val format: Format[StationThreshold] = Json.format[StationThreshold]

  val parser: RowParser[StationThreshold] =
    get[Option[Int]]("codestation") ~ get[Option[String]]("nom") ~ get[Option[Double]]("valeur") ~
      get[Option[String]]("couleur") ~ get[Option[String]]("type") map {
      case id ~ name ~ value ~ color ~ dataType => StationThreshold(id, name, value, color, dataType)
    }
}
