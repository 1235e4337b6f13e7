/*
 * Turns rows of per-day counts into day measures and groups them under a station id, with JSON
 * formats that write dates as epoch milliseconds.
 */
package situation

import anorm.SqlParser._
import anorm._
import fr.belrabex.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/** One day of a station: the highest measure status and the number of measures. */
case class HydroSituationDayMeasure(date: DateTime, status: Option[Int], count: Long)

object HydroSituationDayMeasure {
  implicit val format: Format[HydroSituationDayMeasure] = Json.format[HydroSituationDayMeasure]
  val parser: RowParser[HydroSituationDayMeasure] =
    // Columns are read by name, so the select must alias them date, max and count; max becomes the
    // status, and a null count fails the row.
    get[DateTime]("date") ~ get[Option[Int]]("max") ~ get[Long]("count") map {
      case date ~ status ~ count => HydroSituationDayMeasure(date, status, count)
    }
}

/**
 * One station id with its days, as built by the caller.
 */
case class HydroSituationDays(id: Int, measures: Seq[HydroSituationDayMeasure])

object HydroSituationDays {
  implicit val format: Format[HydroSituationDays] = Json.format[HydroSituationDays]
}
