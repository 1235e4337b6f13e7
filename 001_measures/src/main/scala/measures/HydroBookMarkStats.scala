/*
 * Holds a hydrometric station's bookmark summary, with JSON conversion and a positional Anorm row
 * parser that build it from query results.
 */
package measures

import anorm.SqlParser._
import anorm.~
import anorm.RowParser
import org.joda.time.DateTime
import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.belrabex.utils.DateTimeFormatUtil._

/**
 * Every field after name defaults to None, so a value can be built from just the station code,
 * town and name.
 */
case class HydroBookMarkStats(codeHydro: String, townName: Option[String], name: Option[String], typeStation: Option[Int] = None,
                          startDate: Option[DateTime] = None, endDate: Option[DateTime] = None,
                              lastValueHeight: Option[String] = None, lastValueFlow: Option[String] = None,
                              lastDateHeight: Option[DateTime] = None, lastDateFlow: Option[DateTime] = None,
                              lastObservationLabel: Option[String] = None)

object HydroBookMarkStats {
  implicit val format: Format[HydroBookMarkStats] = Jsonx.formatCaseClass[HydroBookMarkStats]

  // Columns are read by position, in the order of the case class fields
  implicit val parser: RowParser[HydroBookMarkStats] = {
    // Anorm positions start at 1; only this first column is non-optional, so a NULL here fails the
    // row while NULLs elsewhere become None.
    get[String](1) ~
        get[Option[String]](2) ~
        get[Option[String]](3) ~
        get[Option[Int]](4) ~
        get[Option[DateTime]](5) ~
        get[Option[DateTime]](6) ~
        get[Option[String]](7) ~
        get[Option[String]](8) ~
        get[Option[DateTime]](9) ~
        get[Option[DateTime]](10) ~
        get[Option[String]](11) map {
      // The ~ pattern unpacks the left-nested pairs in the same order the getters were chained.
      case codeHydro~townName~name~typeStation~startDate~endDate~lastValueHeight~lastValueFlow~
        lastDateHeight~lastDateFlow~lastObservationLabel =>
        HydroBookMarkStats(codeHydro, townName, name, typeStation, startDate, endDate, lastValueHeight, lastValueFlow,
          lastDateHeight, lastDateFlow, lastObservationLabel)
    }
  }

}
