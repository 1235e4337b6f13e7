/*
 * Reads hydrometric measurements from the chroniques_hydro table with Anorm and builds situation
 * summaries and key counts from them. Every query runs inside a connection or transaction taken
 * from the injected Database, and rows are turned into model objects by the parsers of the result
 * classes. getHydroSituation also picks a threshold name and colour for each station through
 * ThresholdHydroUtil. The methods share no state beyond the database and need no call order.
 */
package situation

import anorm.SqlParser._
import fr.belrabex.utils.MeasureUtils._
import anorm._
import fr.belrabex.daeau.station.threshold.StationThreshold
import fr.belrabex.rabbitmq.util.LogUtil
import javax.inject.Inject

import model.KeyFigure
import org.joda.time.DateTime
import play.api.db.Database
import util.ThresholdHydroUtil

class AnormSituationDao @Inject() (implicit database: Database, logUtil: LogUtil) extends SituationDao{

  /**
   * Returns, for each station with at least one measurement of dataType dated up to endDate, its
   * min/max dates and values, average and count, plus its latest value (the corrected value when
   * one exists), status and qualification.
   */
  override def getHydroSituation(hydroIds : Seq[Int], endDate: DateTime, thresholds: Seq[StationThreshold], dataType: Int,
                        validOnly: Option[Boolean] = None): Seq[HydroSituation] = {
    database.withConnection{ implicit c =>
      if(!hydroIds.isEmpty) {
        val date = endDate.toDate
        // Spliced below with #$, so it goes into the SQL as raw text, while $ values such as the
        // hydroIds sequence become bound parameters, one per element.
        val validOnlySql = getValidOnlySQL(validOnly)
        // The same validOnly text filters the aggregate, the latest-row subquery and its max-date
        // selection, so the latest row is drawn from the same set of measurements as the
        // statistics.
        val situations = SQL"""
                    select c.*, clast.valeur, clast.statutmesure, clast.qualificationmesure from (
                                      select codestation, min(datemesure), max(datemesure), min(valeurmesure), max(valeurmesure), avg(valeurmesure), count(*) from chroniques_hydro
                                      where codestation in ($hydroIds) and typeid=$dataType and datemesure <= $date #$validOnlySql group by codestation
                                      ) c
                    left join (
                        select codestation,
                               coalesce(valeurmesurecorrigee, valeurmesure) valeur,
                               statutmesure,
                               qualificationmesure
                        FROM chroniques_hydro
                        WHERE typeid=$dataType #$validOnlySql AND (codestation, datemesure) IN
                                           ( SELECT codestation, max(datemesure) FROM chroniques_hydro WHERE typeid=$dataType AND datemesure <= $date AND codestation IN ($hydroIds) #$validOnlySql GROUP BY codestation)
                    ) clast on clast.codestation = c.codestation
                """.as(HydroSituationSQL.parser.*)
        situations.map(s => {
          // A threshold applies when its id holds the station id and its dataType holds dataType
          // as a string. For dataType 1, thresholds with no dataType also apply, while dataType 4
          // needs "4" in the threshold's dataType.
          val (threshold, color) = ThresholdHydroUtil.getThresholdNameHydro(thresholds
            .filter(t => t.id.contains(s.hydroId) && (t.dataType.contains(Integer.toString(dataType)) || (dataType == 1 && t.dataType.isEmpty))))
          HydroSituation(s, threshold, color)
        })
      }
      else List()
    }
  }

  override def getHydrometerMeasuresSituation(hydrometers : Seq[Long]): Seq[HydroMeasuresSituation] = {
    // As in getHydroSituation, an empty id list would give "in ()": it returns an empty result.
    if(hydrometers.isEmpty) List() else
    database.withConnection{ implicit c =>
      // Per station and type, the CTEs compute overall stats, the latest measurement, and the rows
      // holding the min and max raw valeurmesure. Those report the corrected value or the NGF
      // value when present, and the earliest date when a value recurs, so a minimum reached on two
      // dates yields one row.
      SQL"""with STATS_BY_TYPE as(
               select codestation, typeid, min(datemesure) as mindate, max(datemesure) maxdate, count(valeurmesure) as nbmesure from chroniques_hydro cbstats
               where cbstats.codestation in ($hydrometers)
               group by codestation, typeid),
               LAST_MESURE_BY_TYPE as (select cblastm.codestation, cblastm.typeid, cblastm.datemesure as lastdate, coalesce(cblastm.valeurmesurecorrigee, cblastm.valeurmesure) as lastvaleur, coalesce(cblastm.valeurngfcorrigee, cblastm.valeurngf) as lastvaleurngf
               from chroniques_hydro cblastm
               where (cblastm.codestation, cblastm.typeid, cblastm.datemesure) in
               (select cblast.codestation, cblast.typeid, max(cblast.datemesure) from chroniques_hydro cblast
               where cblast.codestation in ($hydrometers)
               group by cblast.codestation, cblast.typeid)
               and cblastm.codestation in ($hydrometers)),
               MIN_MESURE_BY_TYPE as (select cbminm.codestation, cbminm.typeid, min(cbminm.datemesure) as datemesuremin, coalesce(cbminm.valeurmesurecorrigee, cbminm.valeurmesure) as minmesure, coalesce(cbminm.valeurngfcorrigee, cbminm.valeurngf) as minmesurengf
               from chroniques_hydro cbminm
               where (cbminm.codestation, cbminm.typeid, cbminm.valeurmesure) in
               (select cbmin.codestation, cbmin.typeid, min(cbmin.valeurmesure) from chroniques_hydro cbmin
               where cbmin.codestation in ($hydrometers)
               group by cbmin.codestation, cbmin.typeid)
               and cbminm.codestation in ($hydrometers)
               group by cbminm.codestation, cbminm.typeid, minmesure, minmesurengf),
               MAX_MESURE_BY_TYPE as (select cbmaxm.codestation, cbmaxm.typeid, min(cbmaxm.datemesure) as datemesuremax, coalesce(cbmaxm.valeurmesurecorrigee, cbmaxm.valeurmesure) as maxmesure, coalesce(cbmaxm.valeurngfcorrigee, cbmaxm.valeurngf) as maxmesurengf
               from chroniques_hydro cbmaxm
               where (cbmaxm.codestation, cbmaxm.typeid, cbmaxm.valeurmesure) in
               (select cbmax.codestation, cbmax.typeid, max(cbmax.valeurmesure) from chroniques_hydro cbmax
               where cbmax.codestation in ($hydrometers)
               group by cbmax.codestation, cbmax.typeid)
               and cbmaxm.codestation in ($hydrometers)
               group by cbmaxm.codestation, cbmaxm.typeid, maxmesure, maxmesurengf)
               select 	distinct cb.codestation, cb.typeid,
               		sbt.mindate, sbt.maxdate, sbt.nbmesure,
               		lmbt.lastdate, lmbt.lastvaleur , lmbt.lastvaleurngf,
               		mimbt.datemesuremin, mimbt.minmesure, mimbt.minmesurengf,
               		mambt.datemesuremax, mambt.maxmesure, mambt.maxmesurengf
               		from chroniques_hydro cb
               			left join STATS_BY_TYPE sbt on (cb.codestation = sbt.codestation and cb.typeid = sbt.typeid)
               			left join LAST_MESURE_BY_TYPE lmbt on (cb.codestation = lmbt.codestation and cb.typeid = lmbt.typeid)
               			left join MIN_MESURE_BY_TYPE mimbt on (cb.codestation = mimbt.codestation and cb.typeid = mimbt.typeid)
               			left join MAX_MESURE_BY_TYPE mambt on (cb.codestation = mambt.codestation and cb.typeid = mambt.typeid)
               		where cb.codestation in ($hydrometers)
               """.as(HydroMeasuresSituation.parser.*)
    }
  }

  /**
   * Runs one query per id, giving per-day maximum status and row count. An empty id list gives an
   * empty result.
   */
  override def getHydroDaySituation(hydroIds : Seq[Int], dataType: Int, date: DateTime, nbDays: Int): Seq[HydroSituationDays] = {
    database.withTransaction { implicit c =>
      // With date at 14:00 and nbDays 2, the window runs from midnight two days earlier through
      // 23:59:59.999 of date, covering three calendar days.
      val start = date.minusDays(nbDays).withTimeAtStartOfDay().toDate
      val end = date.withTime(23,59,59,999).toDate
      // date_trunc groups on the first selected column, so each day with measurements appears
      // once, in date order. Days without measurements are absent.
      hydroIds.map(id => HydroSituationDays(id,
              SQL"""SELECT date_trunc('day', datemesure) date, max(statutmesure), count(*) from chroniques_hydro where typeid=$dataType and codestation = $id
                  and datemesure <= $end and datemesure >= $start group by 1 order by date""".as(HydroSituationDayMeasure.parser.*)
      ))
    }
  }

  override def getKeyFigures: Seq[KeyFigure] = {
    database.withConnection{ implicit connection =>
      // count(*) always returns exactly one row, which single requires.
      val count = SQL"select count(*) from chroniques_hydro"
        .as(scalar[Int].single)
      Seq(KeyFigure(Integer.toString(count), "measures"))
    }
  }

  /**
   * count(codestation) skips rows whose codestation is null.
   */
  override def getCountStation(): Int =   database.withConnection { implicit c =>
    SQL"select count(codestation) from stations_hydro"
      .as(scalar[Int].single)
  }

  override def getCountObservations: Seq[KeyFigure] = {
    database.withConnection{ implicit connection =>
      // Same pattern as getKeyFigures, labelled "observations" and counting hydro_observations.
      val count = SQL"select count(*) from hydro_observations"
        .as(scalar[Int].single)
      Seq(KeyFigure(Integer.toString(count), "observations"))
    }
  }

}
