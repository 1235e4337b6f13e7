package fr.belrabex.daeau.hydrometry.chronic

import fr.belrabex.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

/** A measure to write, found by station, type, point and date. */
case class HydroChronicMeasureInput(hydroId: Int, dataType: Int, date: DateTime, codepoint: Int, value: Option[Double] = None,
                                    measureMode: Option[Int] = None, status: Option[Int] = None, qualification: Option[Int] = None,
                                    nature: Option[Int] = None, initialPoint: Option[Int] = None, validator: Option[Int] = None,
                                    manager: Option[Int] = None, producer: Option[Int] = None, jobExecutionId: Option[Int] = None)

object HydroChronicMeasureInput {
  implicit val reads: Reads[HydroChronicMeasureInput] = Json.reads[HydroChronicMeasureInput]
}
