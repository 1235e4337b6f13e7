package fr.belrabex.daeau.administration.model

import anorm.{Macro, RowParser}
import play.api.libs.json.{Json, Writes}

/** A setting of a module: a row of parametres_sieau. */
case class SieauParameter(parameter: String, module: String, value: Option[String])

object SieauParameter {
  implicit val parser: RowParser[SieauParameter] = Macro.indexedParser[SieauParameter]
  implicit val writes: Writes[SieauParameter] = Json.writes[SieauParameter]
}
