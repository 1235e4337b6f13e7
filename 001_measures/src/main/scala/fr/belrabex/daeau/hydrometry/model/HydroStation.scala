/*
 * Models a hydrometric station read from the database and written out as JSON, plus small Reads
 * for request bodies that change one aspect of a station. No Reads for a whole station is defined,
 * so a full station is only ever serialized here. The tuple Reads give the fields in the order the
 * matching DAO methods take them.
 */
package fr.belrabex.daeau.hydrometry.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/** A hydrometric station (a row of stations_hydro). */
case class HydroStation(id: Int, code: Option[String], name: Option[String], stationType: Option[Int], townCode: Option[String],
                        x: Option[Double], y: Option[Double], projection: Option[Int], waterShed: Option[Double],
                        contactCode: Option[Int], comment: Option[String], updateDate: Option[DateTime], updateLogin: Option[String])

object HydroStation {
  /**
   * JSON keys are the Scala field names (townCode, waterShed), not the column names.
   */
  implicit val format: Writes[HydroStation] = Json.writes[HydroStation]

  /**
   * Thirteen columns are read in case class field order; only codestation must be non-null, and
   * each other column maps null to None. The chain, the pattern and the constructor must change
   * together, because the pattern binds positionally.
   */
  val parser: RowParser[HydroStation] =
    get[Int]("codestation") ~ get[Option[String]]("codehydro") ~ get[Option[String]]("nom") ~ get[Option[Int]]("typestation") ~
      get[Option[String]]("codecommune") ~ get[Option[Double]]("x") ~ get[Option[Double]]("y") ~ get[Option[Int]]("typeprojection") ~
      get[Option[Double]]("codebassinversant") ~ get[Option[Int]]("codecontact") ~ get[Option[String]]("commentaire") ~
      get[Option[DateTime]]("datemaj") ~ get[Option[String]]("loginmaj") map {
      case id ~ code ~ name ~ stationType ~ townCode ~ x ~ y ~ projection ~ waterShed ~ contactCode ~ comment ~ updateDate ~ updateLogin =>
        HydroStation(id, code, name, stationType, townCode, x, y, projection, waterShed, contactCode, comment, updateDate, updateLogin)
    }

  /**
   * Reads only the id field of a body and ignores any other fields; a missing or non-integer id
   * makes the read fail.
   */
  val idRead: Reads[Int] = (JsPath \ "id").read[Int]

  /** (user, station id, contact code) */
  val hydrologicalStationContactReads: Reads[(String, Double, Int)] =
    ((JsPath \ "user").read[String] and (JsPath \ "id").read[Double] and (JsPath \ "contactCode").read[Int]).tupled

  /** (user, station id, x, y, projection) */
  val hydrologicalStationLocalisationReads: Reads[(String, Double, Double, Double, Double)] = (
    (JsPath \ "user").read[String] and (JsPath \ "id").read[Double] and (JsPath \ "x").read[Double] and
      (JsPath \ "y").read[Double] and (JsPath \ "projection").read[Double]
    ).tupled

  /** The watershed code, under "id" as the controller reads it. */
  val waterShedCodeRead: Reads[Double] = (JsPath \ "id").read[Double]
}
