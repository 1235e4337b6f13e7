package tidegauge

import fr.belrabex.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/** The tide gauge data of a station, optionally between two dates (bounds included). */
case class TideGaugeFilter(stationId: Int, startDate: Option[DateTime], endDate: Option[DateTime])

object TideGaugeFilter {
  implicit val format: Format[TideGaugeFilter] = Json.format[TideGaugeFilter]
}
