package fr.belrabex.daeau.station.domain.input

import play.api.libs.json.{Format, Json}

/** Optional filters of the station list: each given one must match. */
case class GetAllQueryParams(code: Option[String], townCode: Option[String], stationType: Option[Int])

object GetAllQueryParams {
  implicit val format: Format[GetAllQueryParams] = Json.format[GetAllQueryParams]
}
