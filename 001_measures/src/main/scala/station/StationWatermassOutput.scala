package station

import fr.belrabex.utils.StationTypeUtil
import play.api.libs.json.{Json, Writes}

/** A station linked to a water mass, as the other station types' services show it. */
case class StationWatermassOutput(id: Double, watermassCode: String, watermassType: Double, stationType: String)

object StationWatermassOutput {
  implicit val format: Writes[StationWatermassOutput] = Json.writes[StationWatermassOutput]

  def toStationWatermassOutput(link: WatermassHydrologicalLink): StationWatermassOutput =
    StationWatermassOutput(link.stationCode, link.watermassCode, link.watermassType, StationTypeUtil.HYDROMETRY)
}
