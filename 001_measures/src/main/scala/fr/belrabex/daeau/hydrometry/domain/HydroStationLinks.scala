package fr.belrabex.daeau.hydrometry.domain

import play.api.libs.json.{Format, Json}

/** The links of a station: its network codes and its contributor codes. */
case class HydroStationLinks(id: Int, networks: Option[Seq[Int]], contributors: Option[Seq[Int]])

object HydroStationLinks {
  implicit val format: Format[HydroStationLinks] = Json.format[HydroStationLinks]
}
