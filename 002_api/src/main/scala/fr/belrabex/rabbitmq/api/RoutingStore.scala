/*
 * Holds the exchange name on which RPC jobs are published.
 */
package fr.belrabex.rabbitmq.api

object RoutingStore {
  val RPC_EXCHANGE = "RPC_EXCHANGE"
}
