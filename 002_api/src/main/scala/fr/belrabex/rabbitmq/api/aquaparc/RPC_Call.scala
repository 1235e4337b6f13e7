/*
 * Holds one RPC call's routing key, user, start times and optional end and body, with a play-json
 * Format derived by Jsonx.
 */
package fr.belrabex.rabbitmq.api.aquaparc

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class RPC_Call (routingKey: String, processStart: Long, requestStart: Option[Long] = None,
                     endDate: Option[Long] = None, user: String, body: Option[String] = None)

object RPC_Call {
  implicit val format: Format[RPC_Call] = Jsonx.formatCaseClass[RPC_Call]
}
