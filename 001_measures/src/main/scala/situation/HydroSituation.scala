/*
 * Station situations flow from a positional SQL row into HydroSituationSQL, then
 * HydroSituation.apply adds a threshold name and colour, and the result goes out through the JSON
 * format. Dates use the imported epoch-millisecond format both in and out.
 */
package situation

import anorm.SqlParser._
import anorm._
import fr.belrabex.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/** One row of the situation select: station, first and last dates, min, max, average and count, then the last measure. */
case class HydroSituationSQL(hydroId: Int, startDate: Option[DateTime], endDate: Option[DateTime], min: Option[Double], max: Option[Double],
                             average: Option[Double], nbMeasures: Long, value: Option[Double], status: Option[Int], qualification: Option[Int])

object HydroSituationSQL {
  /** Read by position: the select names two columns "min" and two "max". */
  val parser: RowParser[HydroSituationSQL] =
    // Column 7 is read as a non-optional Long, so the select must give a count there and never
    // null, or the whole row fails.
    get[Int](1) ~ get[Option[DateTime]](2) ~ get[Option[DateTime]](3) ~ get[Option[Double]](4) ~ get[Option[Double]](5) ~
      get[Option[Double]](6) ~ get[Long](7) ~ get[Option[Double]](8) ~ get[Option[Int]](9) ~ get[Option[Int]](10) map {
      case hydroId ~ startDate ~ endDate ~ min ~ max ~ average ~ nbMeasures ~ value ~ status ~ qualification =>
        HydroSituationSQL(hydroId, startDate, endDate, min, max, average, nbMeasures, value, status, qualification)
    }
}

/**
 * Same fields as HydroSituationSQL, plus the threshold name and colour it reached.
 */
case class HydroSituation(hydroId: Int, startDate: Option[DateTime], endDate: Option[DateTime], min: Option[Double], max: Option[Double],
                          average: Option[Double], nbMeasures: Long, value: Option[Double], status: Option[Int], qualification: Option[Int],
                          threshold: Option[String], color: Option[String])

object HydroSituation {
  /**
   * Each None field is left out of the written object rather than written as null.
   */
  implicit val format: Format[HydroSituation] = Json.format[HydroSituation]

  /**
   * Copies every row field in order and appends the two threshold fields, so adding a field to
   * HydroSituationSQL needs it here too.
   */
  def apply(s: HydroSituationSQL, threshold: Option[String], color: Option[String]): HydroSituation =
    HydroSituation(s.hydroId, s.startDate, s.endDate, s.min, s.max, s.average, s.nbMeasures, s.value, s.status, s.qualification, threshold, color)
}
