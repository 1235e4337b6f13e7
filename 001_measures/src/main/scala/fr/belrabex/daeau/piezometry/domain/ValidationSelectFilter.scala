package fr.belrabex.daeau.piezometry.domain

import play.api.libs.json.{Format, Json}

/** Keeps the measures whose status, and qualification, is in the list; a missing or empty list keeps all. */
case class ValidationSelectFilter(status: Option[List[Int]], qualifications: Option[List[Int]])

object ValidationSelectFilter {
  implicit val format: Format[ValidationSelectFilter] = Json.format[ValidationSelectFilter]
}
