/*
 * Decodes a measure to write into chroniques_hydro. The required hydroId, dataType, date and
 * codepoint locate the row, and the optional fields are written as they stand.
 */
package fr.belrabex.daeau.hydrometry.chronic

import fr.belrabex.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

/** A measure to write, found by station, type, point and date. */
case class HydroChronicMeasureInput(hydroId: Int, dataType: Int, date: DateTime, codepoint: Int, value: Option[Double],
                                    measureMode: Option[Int], status: Option[Int], qualification: Option[Int],
                                    nature: Option[Int], initialPoint: Option[Int], validator: Option[Int],
                                    manager: Option[Int], producer: Option[Int], jobExecutionId: Option[Int])

object HydroChronicMeasureInput {
  /**
   * Optional fields that are absent or null decode as None, and the update then stores them as
   * null.
   */
  implicit val reads: Reads[HydroChronicMeasureInput] = Json.reads[HydroChronicMeasureInput]
}
