/*
 * Holds the parameters of a measure query for one station and data type, with optional date,
 * validity, qualification, status and code point filters, plus a Play JSON Format for them.
 */
package measures

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.belrabex.rabbitmq.api.application.utils.{ApiExampleBoolean, ApiExampleInt, ApiExampleLong}
import org.joda.time.DateTime
import play.api.libs.json.Format

import scala.annotation.meta.getter

case class HydroMeasuresInput(
  @(ApiExampleInt @getter)(1) stationId : Int,
  @(ApiExampleInt @getter)(-1) dataType : Int,
  groupFunc : Option[String],
  @(ApiExampleLong @getter)(1769611089148L) startDate : Option[DateTime] = None,
  @(ApiExampleLong @getter)(1769611089148L) endDate : Option[DateTime] = None,
  @(ApiExampleBoolean @getter)(true) validOnly : Option[Boolean] = None,
  qualifications : Option[List[Int]] = None,
  status : Option[List[Int]] = None,
  @(ApiExampleBoolean @getter)(true) chartMode : Option[Boolean] = None,
  calculationStartDate: Option[DateTime] = None,
  calculationEndDate : Option[DateTime] = None,
  startEnveloppe: Option[DateTime] = None,
  endEnveloppe : Option[DateTime] = None,
  @(ApiExampleInt @getter)(1) codepoint: Option[Int] = None,
  @(ApiExampleBoolean @getter)(true) distinctByCodePoint : Option[Boolean] = Some(true)
)

object HydroMeasuresInput {
  import fr.belrabex.utils.DateTimeFormatUtil._
  implicit val format: Format[HydroMeasuresInput] = {
    // Jsonx derives reading and writing of all fifteen fields.
    Jsonx.formatCaseClass[HydroMeasuresInput]
  }
}
