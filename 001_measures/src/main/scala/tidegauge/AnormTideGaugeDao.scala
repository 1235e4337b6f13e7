/*
 * Reads the tide gauge values of one station, ordered by date, within optional inclusive date
 * bounds.
 */
package tidegauge

import anorm._
import javax.inject.Inject
import play.api.db.Database

class AnormTideGaugeDao @Inject()(database: Database) extends TideGaugeDao {

  override def getDatasByTideGauge(filter: TideGaugeFilter): Seq[TideGaugeData] = database.withConnection { implicit c =>
    // A missing bound binds null, so coalesce compares datemesure with itself and that bound keeps
    // every dated row.
    SQL"""select codestation, datemesure, valeur from hydro_maregraphe where codestation = ${filter.stationId}
          and datemesure >= coalesce(${filter.startDate.map(_.toDate)}, datemesure)
          and datemesure <= coalesce(${filter.endDate.map(_.toDate)}, datemesure)
          order by datemesure""".as(TideGaugeData.parser.*)
  }
}
