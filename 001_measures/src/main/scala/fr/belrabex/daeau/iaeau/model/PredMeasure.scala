/*
 * Represents one predicted value, written out as JSON. The parser reads the columns of the select
 * * prediction queries in AnormPredMeasuresDao, and a null idmodele or valeur becomes None.
 */
package fr.belrabex.daeau.iaeau.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, Writes}

/** A value predicted for `date` by the simulation of `simulationDate`, `horizon` days ahead. */
case class PredMeasure(typeId: Int, idModel: Option[Int], source: String, simulationDate: DateTime, date: DateTime, horizon: Int,
                       value: Option[Double])

object PredMeasure {
  implicit val writes: Writes[PredMeasure] = Json.writes[PredMeasure]

  /**
   * Columns are read by name, so any other columns returned by select * are ignored; source, both
   * dates and horizon must be non-null.
   */
  val parser: RowParser[PredMeasure] =
    get[Int]("typeid") ~ get[Option[Int]]("idmodele") ~ get[String]("source") ~ get[DateTime]("datesimulation") ~
      get[DateTime]("datemesure") ~ get[Int]("horizon") ~ get[Option[Double]]("valeur") map {
      case typeId ~ idModel ~ source ~ simulationDate ~ date ~ horizon ~ value =>
        PredMeasure(typeId, idModel, source, simulationDate, date, horizon, value)
    }
}
