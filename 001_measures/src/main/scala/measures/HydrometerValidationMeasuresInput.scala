/*
 * Request parameters for a hydrometer validation over a date range and point, with a derived JSON
 * format.
 */
package measures

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.belrabex.daeau.piezometry.domain.ValidationSelectFilter
import fr.belrabex.utils.DateTimeFormatUtil
import org.joda.time.DateTime
import play.api.libs.json.Format

case class HydrometerValidationMeasuresInput(id: Int, startDate: DateTime, endDate: DateTime, dataType: Int, codepoint: Int, user: String, selectFilters: ValidationSelectFilter)

object HydrometerValidationMeasuresInput {
  import DateTimeFormatUtil._
  /**
   * Macro-derived; it compiles only if implicit Formats exist for every field type, including
   * DateTime and ValidationSelectFilter.
   */
  implicit val format: Format[HydrometerValidationMeasuresInput] = Jsonx.formatCaseClass[HydrometerValidationMeasuresInput]
}
