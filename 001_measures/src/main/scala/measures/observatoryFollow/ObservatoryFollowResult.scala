/*
 * Writes a station with its position, projection and follow lines as one JSON object.
 */
package measures.observatoryFollow

import play.api.libs.json.{Json, Writes}

/**
 * The data field becomes a JSON array of ObservatoryFollowData objects.
 */
case class ObservatoryFollowResult(id: Int, code: Option[String], name: Option[String], city: Option[String], stationType: String,
                                   x: Option[Double], y: Option[Double], projection: Option[Int], data: Seq[ObservatoryFollowData])

object ObservatoryFollowResult {
  implicit val writes: Writes[ObservatoryFollowResult] = Json.writes[ObservatoryFollowResult]
}
