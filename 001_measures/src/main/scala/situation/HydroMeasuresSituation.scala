/*
 * Turns one SQL result row of per-station measure statistics into an immutable case class and
 * provides a JSON format for it. The Anorm parser reads fourteen columns in the same order as the
 * constructor parameters. Only the station id and type id are required; every other column is read
 * as an Option, so a null there becomes None rather than a parse error.
 */
package situation

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import anorm.SqlParser._
import anorm._
import fr.belrabex.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

case class HydroMeasuresSituation(hydroId: Long, typeId: Int, minDate: Option[DateTime], maxDate: Option[DateTime], nbMeasures: Option[Long],
                                  lastDate: Option[DateTime], lastValue: Option[Double], lastValueNGF: Option[Double],
                                  minMeasureDate: Option[DateTime], minMeasure: Option[Double], minMeasureNGF: Option[Double],
                                  maxMeasureDate: Option[DateTime], maxMeasure: Option[Double], maxMeasureNGF: Option[Double])

object HydroMeasuresSituation {
  /**
   * JSON keys are the case class parameter names, such as hydroId, not the SQL column names, such
   * as codestation.
   */
  implicit val format: Format[HydroMeasuresSituation] = Jsonx.formatCaseClass[HydroMeasuresSituation]
  val parser: RowParser[HydroMeasuresSituation] = {
    // The codestation column fills hydroId; a missing column or a null in codestation or typeid
    // fails the row.
    get[Long]("codestation") ~
      get[Int]("typeid") ~
      get[Option[DateTime]]("mindate") ~
      get[Option[DateTime]]("maxdate") ~
      get[Option[Long]]("nbmesure") ~
      get[Option[DateTime]]("lastdate") ~
      get[Option[Double]]("lastvaleur") ~
      get[Option[Double]]("lastvaleurngf") ~
      get[Option[DateTime]]("datemesuremin") ~
      get[Option[Double]]("minmesure") ~
      get[Option[Double]]("minmesurengf") ~
      get[Option[DateTime]]("datemesuremax") ~
      get[Option[Double]]("maxmesure") ~
      get[Option[Double]]("maxmesurengf") map {
      // Values are bound by position, so adding or reordering a column means changing the get
      // chain, this pattern and the constructor call together.
      case codeStation ~ typeId ~ minDate ~ maxDate ~ nbMesure ~ lastDate ~ lastValue ~ lastValueNGF ~
        minMeasureDate ~ minMeasure ~ minMeasureNGF ~ maxMeasureDate ~ maxMeasure ~ maxMeasureNGF =>
        HydroMeasuresSituation(codeStation, typeId, minDate, maxDate, nbMesure, lastDate, lastValue, lastValueNGF,
          minMeasureDate, minMeasure, minMeasureNGF, maxMeasureDate, maxMeasure, maxMeasureNGF)
    }
  }
}
