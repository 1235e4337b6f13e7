package fr.belrabex.utils

import org.joda.time.DateTime
import play.api.libs.json._

import scala.util.Try

object DateTimeFormatUtil {

  /** Writes epoch milliseconds; reads epoch milliseconds or an ISO-8601 string. */
  implicit val datetimeFormat: Format[DateTime] = Format(
    Reads[DateTime] {
      case JsNumber(millis) => JsSuccess(new DateTime(millis.toLong))
      case JsString(iso) => Try(new DateTime(iso)).fold(_ => JsError("error.expected.date.isoformat"), JsSuccess(_))
      case _ => JsError("error.expected.date")
    },
    Writes[DateTime](date => JsNumber(date.getMillis)))

  /** As datetimeFormat, with null for None. */
  implicit val datetimeFormatOpt: Format[Option[DateTime]] = Format(
    Reads[Option[DateTime]] {
      case JsNull => JsSuccess(None)
      case json => datetimeFormat.reads(json).map(Some(_))
    },
    Writes[Option[DateTime]](_.fold[JsValue](JsNull)(datetimeFormat.writes)))
}
