/*
 * Reads and writes the hydrometric time series in chroniques_hydro. Most statements are built by
 * query, which joins the present Conditions (an SQL fragment plus its named parameters) with "and"
 * after a where clause and binds all their parameters. period supplies the shared conditions for a
 * date range and key those for a single measure. updateMeasures and deleteMeasures send several
 * statements inside one transaction. updateMeasures upserts each measure by trying an update on
 * its key before inserting it.
 */
package fr.belrabex.daeau.hydrometry.chronic

import anorm.SqlParser._
import anorm._
import fr.belrabex.daeau.piezometry.domain.ValidationSelectFilter
import fr.belrabex.daeau.piezometry.model.measure.DataTypeStatistics
import fr.belrabex.daeau.station.domain.MeasuresParams
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

class AnormHydroChronicDao @Inject()(database: Database) extends HydroChronicDao {

  /**
   * The columns follow the order of HydroChronicMeasure's fields, which its indexed parser reads
   * by position. The fifth column yields the corrected value and falls back to the raw one, so
   * value is null only when both are.
   */
  private val columns = """codestation, typeid, datemesure, valeurmesure, coalesce(valeurmesurecorrigee, valeurmesure), modemesure,
    statutmesure, qualificationmesure, naturemesure, pointinitial, coderesponsablevalidation, codegestionnaire, codeproducteur,
    jobexecutionid, datecreation, datemaj, loginmaj, codepoint"""

  private type Condition = (String, Seq[NamedParameter])

  /**
   * The value is bound under a name that must match a {name} placeholder in sql. Callers give each
   * condition a distinct name so the joined conditions don't clash.
   */
  private def condition[V](sql: String, name: String, value: V)(implicit p: ToParameterValue[V]): Condition =
    (sql, Seq(NamedParameter.namedWithString(name -> value)))

  /** `sql` followed by the conditions given, each binding its values, then `end`. */
  private def query(sql: String, conditions: Seq[Option[Condition]], end: String = ""): SimpleSql[Row] = {
    val present = conditions.flatten
    // Example: conditions Some(a), None, Some(b) give "sql where a and b end" with the parameters
    // of a and b bound. end is appended after a space even when empty.
    SQL(present.map(_._1).mkString(s"$sql where ", " and ", s" $end")).on(present.flatMap(_._2): _*)
  }

  private def inList(column: String, values: Option[List[Int]]): Option[Condition] =
    // An absent or empty list adds no condition, so the column is not filtered. The placeholder
    // takes the column's name, e.g. {statutmesure}, and Anorm expands the Seq into one parameter
    // per element.
    values.filter(_.nonEmpty).map(l => condition(s"$column in ({$column})", column, l: Seq[Int]))

  /**
   * Conditions for a station, type, point and inclusive date range, optionally narrowed to the
   * filter's statuses and qualifications. purgeMeasures and resetMeasures share them.
   */
  private def period(id: Int, startDate: DateTime, endDate: DateTime, dataType: Int, codepoint: Int, filter: ValidationSelectFilter) = Seq(
    Some(condition("codestation = {id}", "id", id)), Some(condition("typeid = {dataType}", "dataType", dataType)),
    Some(condition("codepoint = {codepoint}", "codepoint", codepoint)),
    Some(condition("datemesure >= {startDate}", "startDate", startDate.toDate)),
    Some(condition("datemesure <= {endDate}", "endDate", endDate.toDate)),
    inList("statutmesure", filter.status), inList("qualificationmesure", filter.qualifications))

  /**
   * Singles out one measure by station, type, point and exact date. Its parameter names id,
   * dataType, codepoint and date also fill the placeholders of updateMeasures' insert.
   */
  private def key(m: HydroChronicMeasureInput) = Seq(
    Some(condition("codestation = {id}", "id", m.hydroId)), Some(condition("typeid = {dataType}", "dataType", m.dataType)),
    Some(condition("codepoint = {codepoint}", "codepoint", m.codepoint)), Some(condition("datemesure = {date}", "date", m.date.toDate)))

  override def getMeasures(params: MeasuresParams): Seq[HydroChronicMeasure] = database.withConnection { implicit c =>
    // Each optional date bound gets its own parameter name, bound0 to bound5, from its index, so
    // bounds on datemesure never share a placeholder. For example, only endDate and
    // calculationStartDate set give datemesure <= {bound1} and datemesure >= {bound2}.
    val bounds = Seq(params.startDate -> ">=", params.endDate -> "<=", params.calculationStartDate -> ">=",
      params.calculationEndDate -> "<=", params.startEnveloppe -> ">=", params.endEnveloppe -> "<=").zipWithIndex.map {
      case ((date, operator), i) => date.map(d => condition(s"datemesure $operator {bound$i}", s"bound$i", d.toDate))
    }
    // Station and type are always filtered. A None codepoint keeps every point, hence the ordering
    // by date then codepoint.
    query(s"select $columns from chroniques_hydro", Seq(
      Some(condition("codestation = {id}", "id", params.stationId)), Some(condition("typeid = {dataType}", "dataType", params.dataType)),
      params.codepoint.map(condition("codepoint = {codepoint}", "codepoint", _)),
      params.validOnly.filter(identity).map(_ => ("statutmesure >= 2", Nil)),
      inList("statutmesure", params.status), inList("qualificationmesure", params.qualifications)
    ) ++ bounds, "order by datemesure, codepoint").as(HydroChronicMeasure.parser.*)
  }

  override def getMeasuresStats(id: Int): Seq[DataTypeStatistics] = database.withConnection { implicit c =>
    // Gives one row per data type with its first and last measure dates and its count; the four
    // columns are read by position.
    SQL"""select typeid, min(datemesure), max(datemesure), count(*) from chroniques_hydro where codestation = $id
          group by typeid order by typeid"""
      .as((int(1) ~ get[DateTime](2) ~ get[DateTime](3) ~ long(4)).map {
        case dataType ~ start ~ end ~ count => DataTypeStatistics(dataType, start, end, count)
      }.*)
  }

  override def updateMeasures(measures: Seq[HydroChronicMeasureInput], user: String): (Int, Int) = database.withTransaction { implicit c =>
    // The fold counts each path separately, e.g. one existing and one new measure give (1, 1). The
    // transaction makes the batch all-or-nothing.
    measures.foldLeft((0, 0)) { case ((inserted, updated), m) =>
      val values = Seq[NamedParameter]("value" -> m.value, "measureMode" -> m.measureMode, "status" -> m.status,
        "qualification" -> m.qualification, "nature" -> m.nature, "initialPoint" -> m.initialPoint, "validator" -> m.validator,
        "manager" -> m.manager, "producer" -> m.producer, "jobExecutionId" -> m.jobExecutionId, "user" -> user)
      // Writes the value into valeurmesurecorrigee and leaves valeurmesure as it was. query binds
      // the key's parameters and on adds the shared values.
      val count = query("""update chroniques_hydro set valeurmesurecorrigee = {value}, modemesure = {measureMode}, statutmesure = {status},
          qualificationmesure = {qualification}, naturemesure = {nature}, pointinitial = {initialPoint},
          coderesponsablevalidation = {validator}, codegestionnaire = {manager}, codeproducteur = {producer},
          jobexecutionid = {jobExecutionId}, datemaj = now(), loginmaj = {user}""", key(m)).on(values: _*).executeUpdate()
      // If several rows share the key, all of them are updated and counted.
      if (count > 0) (inserted, updated + count)
      else {
        // Runs only when the update matched no row. A new row takes the value as its raw
        // valeurmesure, with no corrected value. The key's parameters are bound together with the
        // shared values.
        SQL("""insert into chroniques_hydro (codestation, typeid, datemesure, codepoint, valeurmesure, modemesure, statutmesure,
            qualificationmesure, naturemesure, pointinitial, coderesponsablevalidation, codegestionnaire, codeproducteur,
            jobexecutionid, datecreation, datemaj, loginmaj)
            values ({id}, {dataType}, {date}, {codepoint}, {value}, {measureMode}, {status}, {qualification}, {nature},
            {initialPoint}, {validator}, {manager}, {producer}, {jobExecutionId}, now(), now(), {user})""")
          .on(key(m).flatten.flatMap(_._2) ++ values: _*).executeUpdate()
        (inserted + 1, updated)
      }
    }
  }

  override def purgeMeasures(id: Int, startDate: DateTime, endDate: DateTime, dataType: Int, codepoint: Int,
                             selectFilters: ValidationSelectFilter): Int = database.withConnection { implicit c =>
    // A single statement with no explicit transaction; it returns the number of rows deleted.
    query("delete from chroniques_hydro", period(id, startDate, endDate, dataType, codepoint, selectFilters)).executeUpdate()
  }

  override def deleteMeasures(measures: Seq[HydroChronicMeasureInput]): Int = database.withTransaction { implicit c =>
    // Sums the rows deleted per key; a key with no row adds 0 and does not stop the batch.
    measures.map(m => query("delete from chroniques_hydro", key(m)).executeUpdate()).sum
  }

  override def resetMeasures(id: Int, startDate: DateTime, endDate: DateTime, dataType: Int, codepoint: Int, user: String,
                             selectFilters: ValidationSelectFilter): Int = database.withConnection { implicit c =>
    // Every matching row goes back to status 1 without a corrected value. Reads then return the
    // raw value through the coalesce in columns.
    query("update chroniques_hydro set valeurmesurecorrigee = null, statutmesure = 1, datemaj = now(), loginmaj = {user}",
      period(id, startDate, endDate, dataType, codepoint, selectFilters)).on("user" -> user).executeUpdate()
  }

  override def getLastMeasure(id: Int, dataType: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                              validOnly: Option[Boolean]): Option[HydroChronicMeasure] = database.withConnection { implicit c =>
    // The newest date comes first, with the lowest codepoint winning ties, and limit 1 keeps that
    // row. singleOpt gives None when nothing matches.
    query(s"select $columns from chroniques_hydro", Seq(
      Some(condition("codestation = {id}", "id", id)), Some(condition("typeid = {dataType}", "dataType", dataType)),
      startDate.map(d => condition("datemesure >= {startDate}", "startDate", d.toDate)),
      endDate.map(d => condition("datemesure <= {endDate}", "endDate", d.toDate)),
      validOnly.filter(identity).map(_ => ("statutmesure >= 2", Nil))
    ), "order by datemesure desc, codepoint limit 1").as(HydroChronicMeasure.parser.singleOpt)
  }

  override def getHydroLinkedMeasures(id: Int, occurence: String, nbOccurence: Int): Seq[HydroChronicMeasure] =
    database.withConnection { implicit c =>
      // #$columns splices the list as raw SQL, while the interval text is bound and cast. For
      // example, 3 and "month" bind "3 month", keeping the three months up to the station's latest
      // measure. A station with no measures has a null max, so nothing is returned.
      SQL"""select #$columns from chroniques_hydro where codestation = $id and datemesure >=
              (select max(datemesure) from chroniques_hydro where codestation = $id) - cast(${s"$nbOccurence $occurence"} as interval)
            order by datemesure, typeid, codepoint""".as(HydroChronicMeasure.parser.*)
    }
}
