package station

import fr.belrabex.daeau.hydrometry.model.HydroStation
import fr.belrabex.utils.StationTypeUtil
import play.api.libs.json.{Json, Writes}

/** A station as the other station types' services show it. */
case class StationOutput(id: Int, code: Option[String], name: Option[String], stationType: String)

object StationOutput {
  implicit val format: Writes[StationOutput] = Json.writes[StationOutput]

  def toStationOutput(h: HydroStation): StationOutput = StationOutput(h.id, h.code, h.name, StationTypeUtil.HYDROMETRY)
}
