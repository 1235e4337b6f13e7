/*
 * Names the routing key on which time-error reports are published.
 */
package fr.belrabex.rabbitmq.api.constant

object LogRouting {
  val LOG_TIME_ERROR = "LOG_TIME_ERROR"
}
