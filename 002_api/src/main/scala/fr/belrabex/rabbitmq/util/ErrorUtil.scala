/*
 * Builds a JSON error reply string; the code is 500 unless one is given.
 */
package fr.belrabex.rabbitmq.util

import play.api.libs.json.Json

object ErrorUtil {
  def jsonError(message: String, code: Int = 500): String = Json.obj("error" -> code, "message" -> message).toString
}
