/*
 * Describes a route by its method, path and rabbit string, with a Play JSON Format that reads and
 * writes it.
 */
package fr.belrabex.rabbitmq.api.application.utils

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class SwaggerRoute(method : String, path : String, rabbit : String)

object SwaggerRoute {
  /**
   * Play JSON calls such as Json.toJson find this implicit, which turns a route into an object
   * with its three fields.
   */
  implicit val format: Format[SwaggerRoute] = Jsonx.formatCaseClass[SwaggerRoute]
}
