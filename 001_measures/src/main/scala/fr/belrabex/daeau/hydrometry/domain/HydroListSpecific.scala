/*
 * A lighter station record for lists: id, code, name, type, town code, town name and coordinates.
 * It is decoded from a row by column name and read and written as JSON with field names as keys.
 */
package fr.belrabex.daeau.hydrometry.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json}

/** A station of the station lists, with its town name and coordinates. */
case class HydroListSpecific(id: Int, code: Option[String], name: Option[String], stationType: Option[Int], townCode: Option[String],
                             city: Option[String], x: Option[Double], y: Option[Double], projection: Option[Int])

object HydroListSpecific {
  implicit val format: Format[HydroListSpecific] = Json.format[HydroListSpecific]

  val parser: RowParser[HydroListSpecific] =
    // Columns are read by name, so extra columns are ignored. city is not a stations_hydro column
    // but the gettownname alias added by the station list query, so any other select feeding this
    // parser must supply it.
    get[Int]("codestation") ~ get[Option[String]]("codehydro") ~ get[Option[String]]("nom") ~ get[Option[Int]]("typestation") ~
      get[Option[String]]("codecommune") ~ get[Option[String]]("city") ~ get[Option[Double]]("x") ~ get[Option[Double]]("y") ~
      get[Option[Int]]("typeprojection") map {
      case id ~ code ~ name ~ stationType ~ townCode ~ city ~ x ~ y ~ projection =>
        HydroListSpecific(id, code, name, stationType, townCode, city, x, y, projection)
    }
}
