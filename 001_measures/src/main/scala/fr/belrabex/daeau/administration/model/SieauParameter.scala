package fr.belrabex.daeau.administration.model

import anorm.{Macro, RowParser}

/** A setting of a module: a row of parametres_sieau. */
case class SieauParameter(parameter: String, module: String, value: Option[String])

object SieauParameter {
  implicit val parser: RowParser[SieauParameter] = Macro.indexedParser[SieauParameter]
}
