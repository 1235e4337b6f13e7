package fr.belrabex.daeau.hydrometry.domain

import fr.belrabex.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/** A station with its links; id is None before creation, a None link list is left as it is on update. */
case class HydroStationWithLinks(id: Option[Int], code: Option[String], name: Option[String], stationType: Option[Int],
                                 townCode: Option[String], x: Option[Double], y: Option[Double], projection: Option[Int],
                                 waterShed: Option[Double], contactCode: Option[Int], comment: Option[String],
                                 updateDate: Option[DateTime], updateLogin: Option[String],
                                 networks: Option[Seq[Int]], contributors: Option[Seq[Int]])

object HydroStationWithLinks {
  implicit val format: Format[HydroStationWithLinks] = Json.format[HydroStationWithLinks]
}
