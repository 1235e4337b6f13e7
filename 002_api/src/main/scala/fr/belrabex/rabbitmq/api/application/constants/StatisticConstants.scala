/*
 * Names an event type and a module as plain string constants.
 */
package fr.belrabex.rabbitmq.api.application.constants

object StatisticEventTypeConstants {
  val STATION = "STATION"
}

object StatisticModuleConstants {
  val HYDROMETRY = "HYDROMETRY"
}
