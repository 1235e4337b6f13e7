package fr.belrabex.utils

import org.joda.time.DateTime

object DateUtil {

  /** The date as a quoted PostgreSQL timestamp literal, e.g. '2024-01-31 08:00:00.000'. */
  def getPostgreDate(date: DateTime): String = s"'${date.toString("yyyy-MM-dd HH:mm:ss.SSS")}'"
}
