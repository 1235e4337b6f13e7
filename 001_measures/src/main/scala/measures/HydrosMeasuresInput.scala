/*
 * Carries the request parameters for a measures query: station ids and a data type are required,
 * and the other fields are optional filters. The companion supplies a Play JSON Format for reading
 * and writing it.
 */
package measures

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import play.api.libs.json._

/**
 * distinctByCodePoint defaults to Some(true), unlike the other optional fields, which default to
 * None.
 */
case class HydrosMeasuresInput(stationIds: Seq[Int], dataType: Int, groupFunc : Option[String], startDate: Option[DateTime] = None,
                                endDate: Option[DateTime] = None, validOnly: Option[Boolean] = None, chartMode: Option[Boolean] = None,
                                startEnveloppe: Option[DateTime] = None, endEnveloppe: Option[DateTime] = None, codepoint: Option[Int] = None,
                               distinctByCodePoint: Option[Boolean] = Some(true))

object HydrosMeasuresInput {
  import fr.belrabex.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
  /**
   * The macro resolves the DateTime fields through the imported datetime formats, so that import
   * must stay in scope here.
   */
  implicit val format: Format[HydrosMeasuresInput] = Jsonx.formatCaseClass[HydrosMeasuresInput]
}
