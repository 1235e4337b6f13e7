/*
 * Holds one configured data type: its unit, decimals, display and chart settings, min and max
 * values, and update trace. The parser builds it from a parametrage_data row, and the Writes
 * serializes it; no JSON Reads is defined.
 */
package fr.belrabex.daeau.station.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, Writes}

/** A data type of a project (a row of parametrage_data). */
case class DataType(id: Int, name: Option[String], unit: Option[String], razThreshold: Option[Double], numberDecimal: Option[Int],
                    project: Option[String], comment: Option[String], display: Option[Boolean], order: Option[Int],
                    color: Option[String], lineType: Option[String], lineWidth: Option[Int], chartType: Option[String],
                    cumulative: Option[Boolean], min: Option[Double], max: Option[Double], updateDate: Option[DateTime],
                    updateLogin: Option[String])

object DataType {
  /**
   * JSON keys are the Scala names (razThreshold, numberDecimal, cumulative), not the column names.
   */
  implicit val format: Writes[DataType] = Json.writes[DataType]

  /**
   * Eighteen columns are read in case class field order; only id must be non-null, and every other
   * column maps null to None. The pattern binds positionally, so adding a column means changing
   * the chain, the pattern and the constructor together.
   */
  val parser: RowParser[DataType] =
    get[Int]("id") ~ get[Option[String]]("nom") ~ get[Option[String]]("unite") ~ get[Option[Double]]("seuilraz") ~
      get[Option[Int]]("nombresdecimales") ~ get[Option[String]]("projet") ~ get[Option[String]]("commentaire") ~
      get[Option[Boolean]]("affichage") ~ get[Option[Int]]("ordre") ~ get[Option[String]]("couleur") ~
      get[Option[String]]("typetrait") ~ get[Option[Int]]("epaisseurtrait") ~ get[Option[String]]("typegraphique") ~
      get[Option[Boolean]]("cumul") ~ get[Option[Double]]("valeurmin") ~ get[Option[Double]]("valeurmax") ~
      get[Option[DateTime]]("datemaj") ~ get[Option[String]]("loginmaj") map {
      case id ~ name ~ unit ~ razThreshold ~ numberDecimal ~ project ~ comment ~ display ~ order ~ color ~ lineType ~ lineWidth ~
        chartType ~ cumulative ~ min ~ max ~ updateDate ~ updateLogin =>
        DataType(id, name, unit, razThreshold, numberDecimal, project, comment, display, order, color, lineType, lineWidth,
          chartType, cumulative, min, max, updateDate, updateLogin)
    }
}
