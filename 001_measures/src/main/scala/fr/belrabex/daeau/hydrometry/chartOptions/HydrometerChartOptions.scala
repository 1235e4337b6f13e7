package fr.belrabex.daeau.hydrometry.chartOptions

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, JsPath, Json, Reads}

/** The chart options of a station for one data type: the bounds and the step of the value axis. */
case class HydrometerChartOptions(dataType: Int, minimum: Option[Double], maximum: Option[Double], interval: Option[Double])

object HydrometerChartOptions {
  implicit val format: Format[HydrometerChartOptions] = Json.format[HydrometerChartOptions]

  /** The station whose options are read. */
  val hydrometerChartOptionsRead: Reads[Int] = (JsPath \ "id").read[Int]

  val parser: RowParser[HydrometerChartOptions] =
    get[Int]("typedonnee") ~ get[Option[Double]]("minimum") ~ get[Option[Double]]("maximum") ~ get[Option[Double]]("intervalle") map {
      case dataType ~ minimum ~ maximum ~ interval => HydrometerChartOptions(dataType, minimum, maximum, interval)
    }
}
