/*
 * Holds one tide gauge value with its station and date, read from columns by name and written with
 * dates in epoch milliseconds.
 */
package tidegauge

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, Writes}

case class TideGaugeData(stationId: Int, date: DateTime, value: Double)

object TideGaugeData {
  implicit val writes: Writes[TideGaugeData] = Json.writes[TideGaugeData]

  /**
   * Columns codestation, datemesure and valeur are all required; a null in any of them fails the
   * row.
   */
  val parser: RowParser[TideGaugeData] = get[Int]("codestation") ~ get[DateTime]("datemesure") ~ get[Double]("valeur") map {
    case stationId ~ date ~ value => TideGaugeData(stationId, date, value)
  }
}
