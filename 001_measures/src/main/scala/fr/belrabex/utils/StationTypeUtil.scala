/*
 * Holds the station type label that hydrometric outputs carry.
 */
package fr.belrabex.utils

object StationTypeUtil {
  val HYDROMETRY = "hydrometry"
}
