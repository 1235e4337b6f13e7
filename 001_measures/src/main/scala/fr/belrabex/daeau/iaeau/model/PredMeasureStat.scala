package fr.belrabex.daeau.iaeau.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, OWrites}

/** The predictions of a station for one data type, model and source: the last simulation and the longest horizon. */
case class PredMeasureStat(typeId: Int, idModel: Option[Int], source: String, maxSimulationDate: DateTime, maxHorizon: Int)

object PredMeasureStat {
  implicit val writes: OWrites[PredMeasureStat] = Json.writes[PredMeasureStat]

  val parser: RowParser[PredMeasureStat] =
    get[Int]("typeid") ~ get[Option[Int]]("idmodele") ~ get[String]("source") ~ get[DateTime]("maxsimulationdate") ~
      get[Int]("maxhorizon") map {
      case typeId ~ idModel ~ source ~ maxSimulationDate ~ maxHorizon => PredMeasureStat(typeId, idModel, source, maxSimulationDate, maxHorizon)
    }
}
