package fr.belrabex.daeau.piezometry.model.measure

import fr.belrabex.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/** The measures of one data type of a station: first and last dates, count. */
case class DataTypeStatistics(dataType: Int, startDate: DateTime, endDate: DateTime, countTotal: Long)

object DataTypeStatistics {
  implicit val format: Format[DataTypeStatistics] = Json.format[DataTypeStatistics]
}
