/*
 * Holds a status snapshot for one named RPC, with a play-json Format so the snapshot can be read
 * from and written to JSON.
 */
package fr.belrabex.rabbitmq.api.aquaparc

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class RPC_Status (rpcName: String, lastCalls: Seq[RPC_Call], currentCall: Option[RPC_Call],
                       lastError: Option[RPC_Call], calls: Seq[Seq[Double]],
                       rabbitMessagesCount: Int, rabbitConsumersCount: Int)

object RPC_Status {
  /**
   * Derived from the case class fields, so field names become JSON keys; it needs an implicit
   * Format for RPC_Call in scope.
   */
  implicit val format: Format[RPC_Status] = Jsonx.formatCaseClass[RPC_Status]
}
