package fr.belrabex.utils

object MeasureUtils {

  /** SQL filter on chroniques_hydro keeping only valid measures (status 2 or more) when validOnly is Some(true). */
  def getValidOnlySQL(validOnly: Option[Boolean]): String =
    if (validOnly.contains(true)) " AND statutmesure >= 2" else ""
}
