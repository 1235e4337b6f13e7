package fr.belrabex.daeau.iaeau.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, Writes}

/** A performance score of a model's predictions ("globalNote" is the overall one). */
case class PredPerf(perfName: String, perfValue: Double)

object PredPerf {
  implicit val writes: Writes[PredPerf] = Json.writes[PredPerf]

  val parser: RowParser[PredPerf] = get[String]("nomperf") ~ get[Double]("valeurperf") map {
    case perfName ~ perfValue => PredPerf(perfName, perfValue)
  }
}
