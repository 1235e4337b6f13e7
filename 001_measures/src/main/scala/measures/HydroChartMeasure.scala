/*
 * Models one measurement point for charts, which converts to and from JSON through a derived
 * implicit Format or flattens into a positional sequence of optional values.
 */
package measures

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.belrabex.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

// Chart Measure
case class HydroChartMeasure(hydroId: Option[Int]
                             , date: DateTime
                             , value: Option[Double]
                             , codepoint: Int
                             , status: Option[Int]
                             , qualification: Option[Int]
                             , initialPoint: Option[Int]
                            ) {
  /**
   * Order is fixed, with date first and hydroId last; non-optional fields are wrapped in Some, so
   * a codepoint of 5 becomes Some(5).
   */
  def toLight(): Seq[Option[Any]] = Seq(Some(date), value, Some(codepoint), status, qualification, initialPoint, hydroId)
}

object HydroChartMeasure {
  /**
   * Derivation needs an implicit JSON format for each field type in scope, including DateTime.
   */
  implicit val format: Format[HydroChartMeasure] = Jsonx.formatCaseClass[HydroChartMeasure]
}
