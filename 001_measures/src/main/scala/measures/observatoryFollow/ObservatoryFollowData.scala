package measures.observatoryFollow

import play.api.libs.json.{Json, Writes}

/** A line of a station: the data type, its period and last value, and its colour (gray when too old). */
case class ObservatoryFollowData(text: String, color: String)

object ObservatoryFollowData {
  implicit val writes: Writes[ObservatoryFollowData] = Json.writes[ObservatoryFollowData]
}
