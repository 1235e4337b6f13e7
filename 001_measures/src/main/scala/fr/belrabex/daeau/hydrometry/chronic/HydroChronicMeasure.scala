package fr.belrabex.daeau.hydrometry.chronic

import anorm.{Macro, RowParser}
import fr.belrabex.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, Writes}

/** A row of chroniques_hydro; value is the corrected value, or the raw one (initialValue) when there is none. */
case class HydroChronicMeasure(hydroId: Int, dataType: Int, date: DateTime, initialValue: Option[Double], value: Option[Double],
                               measureMode: Option[Int], status: Option[Int], qualification: Option[Int], nature: Option[Int],
                               initialPoint: Option[Int], validator: Option[Int], manager: Option[Int], producer: Option[Int],
                               jobExecutionId: Option[Int], creationDate: Option[DateTime], updateDate: Option[DateTime],
                               updateLogin: Option[String], codepoint: Int) {
  /** By position: date, value, codepoint, status, qualification. */
  def toLight: Seq[Option[Any]] = Seq(Some(date), value, Some(codepoint), status, qualification)
}

object HydroChronicMeasure {
  /** The columns by position, in the order of the fields (that of AnormChronicHydroSpecificDao's select). */
  implicit val parser: RowParser[HydroChronicMeasure] = Macro.indexedParser[HydroChronicMeasure]

  implicit val writes: Writes[HydroChronicMeasure] = Json.writes[HydroChronicMeasure]
}
