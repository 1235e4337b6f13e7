/*
 * Names the routing key on which job execution requests are published.
 */
package fr.belrabex.rabbitmq.api.constant

object JobRouting {
  val JOB_EXECUTE_RPC = "JOB_EXECUTE_RPC"
}
