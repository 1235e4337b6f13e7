/*
 * Shared station-type strings; TYPE_STATION_HYDRO tags hydrometric rows in utilisateurs_stations.
 */
package fr.belrabex.constants

object StationTypeConstants {
  val TYPE_STATION_HYDRO = "hydrometry"
  val ALL = "ALL"
  val FORBIDEN = "FORBIDEN"
}
