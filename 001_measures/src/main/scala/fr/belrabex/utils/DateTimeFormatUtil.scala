/*
 * Converts Joda DateTime values to and from JSON numbers of epoch milliseconds, as implicit
 * formats for a date and for an optional date; the optional one passes its non-null values to the
 * first.
 */
package fr.belrabex.utils

import org.joda.time.DateTime
import play.api.libs.json._

object DateTimeFormatUtil {

  /** Writes and reads epoch milliseconds. */
  implicit val datetimeFormat: Format[DateTime] = Format(
    Reads[DateTime] {
      case JsNumber(millis) => JsSuccess(new DateTime(millis.toLong))
      case _ => JsError("error.expected.date")
    },
    Writes[DateTime](date => JsNumber(date.getMillis)))

  /** As datetimeFormat, with null for None. */
  implicit val datetimeFormatOpt: Format[Option[DateTime]] = Format(
    Reads[Option[DateTime]] {
      // JsNull is matched before delegating, so null reads as None instead of failing with
      // error.expected.date.
      case JsNull => JsSuccess(None)
      case json => datetimeFormat.reads(json).map(Some(_))
    },
    Writes[Option[DateTime]](_.fold[JsValue](JsNull)(datetimeFormat.writes)))
}
