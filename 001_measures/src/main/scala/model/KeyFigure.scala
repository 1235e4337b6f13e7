/*
 * Formats a pair of a value and its title as JSON.
 */
package model

import play.api.libs.json.{Format, Json}

case class KeyFigure(value: String, title: String)

object KeyFigure {
  implicit val format: Format[KeyFigure] = Json.format[KeyFigure]
}
