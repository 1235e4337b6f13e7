package fr.belrabex.utils

import org.joda.time.DateTime
import play.api.libs.json._

object StringUtil {

  /** The values as one JSON array: None as null, dates as epoch milliseconds. */
  def stringify(values: Seq[Option[Any]]): String = JsArray(values.map {
    case None => JsNull
    case Some(date: DateTime) => JsNumber(date.getMillis)
    case Some(n: Int) => JsNumber(n)
    case Some(n: Double) => JsNumber(n)
  }).toString
}
