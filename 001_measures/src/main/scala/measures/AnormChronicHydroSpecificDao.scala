/*
 * Reads hydrometric chronicle data through Anorm on the injected Play database. getLastMeasures
 * finds, for each station, its single-digit threshold types plus height (4) and flow (5). It
 * builds one latest-measure query per type with getByType, unions them and parses the rows with
 * HydroChronicMeasure.parser. getCheckDataType probes a chain of tables for a data type code and
 * stops at the first non-zero count. getBookmarkStats runs one aggregate query for a station
 * summary. Each method opens its own connection and no state is kept between calls.
 */
package measures

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import fr.belrabex.daeau.hydrometry.chronic.HydroChronicMeasure
import fr.belrabex.rabbitmq.util.LogUtil
import fr.belrabex.utils.DateUtil
import org.joda.time.DateTime
import play.api.db.Database

import scala.language.postfixOps

class AnormChronicHydroSpecificDao @Inject ()(implicit database: Database, logUtil: LogUtil) extends ChronicHydroSpecificDao {

  // Builds the raw query returning the last measure of the given type for a station
  private def getByType(thresholdType: Int, idStation: Int, date: Option[DateTime]): String = {
    // The bound is strict, so a measure dated exactly at the given date is left out. With None
    // there is no upper bound and the newest measure overall is used. The date is spliced into the
    // SQL as text from DateUtil.getPostgreDate.
    val dateFilter = date.map(date => s"AND datemesure < ${DateUtil.getPostgreDate(date)}").getOrElse("")
    // The inner subquery picks the newest datemesure for this type and station. The outer join
    // then returns every row at that instant, so two rows sharing the timestamp both come back.
    // valeur takes the corrected value when it is not null, else the raw one.
    s"""SELECT distinct ch.codestation, ch.typeid, ch.datemesure, ch.valeurmesure, coalesce(ch.valeurmesurecorrigee, ch.valeurmesure) valeur, ch.modemesure,
             ch.statutmesure, ch.qualificationmesure, ch.naturemesure, ch.pointinitial, ch.coderesponsablevalidation, ch.codegestionnaire, ch.codeproducteur,
             ch.jobexecutionid, ch.datecreation, ch.datemaj, ch.loginmaj, ch.codepoint
                 FROM chroniques_hydro ch, (
                     SELECT codestation, ch.typeid, datemesure AS max_datemesure
                          FROM chroniques_hydro ch
                          where ch.typeid = $thresholdType and codestation = $idStation $dateFilter
                     order by datemesure desc limit 1
                  ) last_measure
             WHERE ch.datemesure = last_measure.max_datemesure
             AND ch.typeid = $thresholdType
             AND ch.codestation = last_measure.codestation
             AND ch.codestation = $idStation
        """
  }

  override def getLastMeasures(ids: Seq[Int], date: Option[DateTime]): Seq[HydroChronicMeasure] = {
    database.withConnection { implicit c =>
      // Columns are read by position, starting at 1: the threshold type, then the station code.
      val parser = get[Int](1) ~ get[Int](2)
      ids.flatMap{ idStation =>
        // The regex keeps only types made of one digit, optionally negative: '3' or '-1' pass,
        // '12' does not. The pattern is spliced with #$ rather than bound. The join with
        // stations_hydro drops stations absent from that table.
        val thresholds = SQL"""
                    select distinct req.type, req.codestation from (
                        select distinct type::integer, s.codestation::integer from stations_hydro_seuils s
                        where type ~ #${"'^-?[0-9]$'"} and length(type)>0
                    ) req, stations_hydro p
                    where req.codestation = $idStation
                    and p.codestation  = req.codestation
                   """
          .as(parser.*).map { case a ~ b => (a, b) }

        // height (4) and flow (5) are always looked up
        val thresholdTypes = thresholds :+ (4 -> idStation) :+ (5 -> idStation)
        if(thresholdTypes.nonEmpty) {
          // A type may appear twice, for example threshold 4 plus the forced 4. SQL UNION removes
          // duplicate rows, so the repeated subquery adds nothing to the result.
          val sql = thresholdTypes.map(thresholdType => getByType(thresholdType._1, thresholdType._2, date)).mkString(" union ")
          // Rows are sorted newest first within a station only; flatMap keeps the stations in the
          // order of ids.
          SQL"#$sql order by datemesure desc".as(HydroChronicMeasure.parser *)
        }
        else {
          Nil
        }
      }
    }
  }

  override def getCheckDataType(code: Int): Boolean = {
    database.withConnection { implicit c =>
      // The code is bound as a Double, e.g. 4 becomes 4.0. A missing count row counts as 0.
      var total = SQL"select count(datatypeid) from cms_modeles_stations where typesite = 4 and datatypeid = ${code.toDouble}".as(scalar[Int].singleOpt).getOrElse(0)
      // Each following table is queried only while total is still 0, so the first table with a
      // match decides and the rest are skipped.
      if (total == 0) {
        total = SQL"select count(typeid) from chroniques_hydro where typeid = ${code.toDouble}".as(scalar[Int].singleOpt).getOrElse(0)
      }
      if (total == 0) {
        total = SQL"select count(typeid) from chroniques_hydro_calcul where typeid = ${code.toDouble}".as(scalar[Int].singleOpt).getOrElse(0)
      }
      if (total == 0) {
        total = SQL"select count(typeid) from chroniques_hydro_suppr where typeid = ${code.toDouble}".as(scalar[Int].singleOpt).getOrElse(0)
      }
      if (total == 0) {
        total = SQL"select count(typeid) from hydro_carte_situation where typeid = ${code.toDouble}".as(scalar[Int].singleOpt).getOrElse(0)
      }
      if (total == 0) {
        total = SQL"select count(typeid) from station_hydro_modeles where typeid = ${code.toDouble}".as(scalar[Int].singleOpt).getOrElse(0)
      }
      if (total == 0) {
        total = SQL"select count(datatypeid) from cms_valeurs_stations where typesite = 4 and datatypeid = ${code.toDouble}".as(scalar[Int].singleOpt).getOrElse(0)
      }
      total > 0
    }
  }

  override def getBookmarkStats(code: Int) : Seq[HydroBookMarkStats] = {
    database.withTransaction{implicit c =>
    // Height (4) and flow (5) are rounded to the SIH decimals from parametrage_data, 3 by default,
    // with the unit appended. In PostgreSQL, concatenating a null unit makes the whole value null.
    // least and greatest ignore nulls, so the date span still holds if a station has only measures
    // or only observations. The observation label depends on the type of the latest observation, 1
    // or 2, and is an empty string otherwise. The aggregate subqueries each yield one row, so one
    // stats row is returned per matching station.
    SQL"""SELECT codehydro,
                   gettownname(codecommune),
                   nom,
                   typestation::integer,
                   least(minmaxDateMeasures.minmeasurevalue, minmaxDateObservations.minmeasureobservation),
                   greatest(minmaxDateMeasures.maxmeasurevalue, minmaxDateObservations.maxmeasureobservation),
                   ROUND((select valeurmesure from chroniques_hydro where codestation = $code and typeid= 4 order by datemesure desc limit 1)::numeric, coalesce((select nombresdecimales from parametrage_data where id = 4 and projet='SIH'), 3)) || ' ' || (select unite from parametrage_data where id = 4 and projet='SIH'),
                   ROUND((select valeurmesure from chroniques_hydro where codestation = $code and typeid= 5 order by datemesure desc limit 1)::numeric, coalesce((select nombresdecimales from parametrage_data where id = 5 and projet='SIH'), 3)) || ' ' || (select unite from parametrage_data where id = 5 and projet='SIH'),
                   (select datemesure from chroniques_hydro where codestation = $code and typeid= 4 order by datemesure desc limit 1),
                   (select datemesure from chroniques_hydro where codestation = $code and typeid= 5 order by datemesure desc limit 1),
                   CASE
                       WHEN (select typeobservation from hydro_observations where codestation = $code order by dateobservation desc limit 1) = 1
                           THEN getsandrelabel('HYDRO.OBSERVATIONS_MODALITES_4', (select codeobservation from hydro_observations where codestation = $code order by dateobservation desc limit 1)::integer)
                       WHEN (select typeobservation from hydro_observations where codestation = $code order by dateobservation desc limit 1) = 2
                            THEN getsandrelabel('HYDRO.OBSERVATIONS_MODALITES_5', (select codeobservation from hydro_observations where codestation = $code order by dateobservation desc limit 1)::integer)
                       ELSE ''
                       END
            from stations_hydro,
                 (select min(datemesure) as "minmeasurevalue", max(datemesure) as "maxmeasurevalue" from chroniques_hydro  where codestation = $code) as minmaxDateMeasures,
                 (select min(dateobservation) as "minmeasureobservation", max(dateobservation) as "maxmeasureobservation" from hydro_observations where codestation = $code) as minmaxDateObservations
            where codestation = $code
            """.as(HydroBookMarkStats.parser.*)
    }
  }
}
