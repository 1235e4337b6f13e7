/*
 * Reads predictions from station_hydro_mesures_pred and model scores from station_hydro_pred_perfs
 * for one station. Most queries splice the shared filter text into SQL(s"...") and bind every
 * value by name through params. Only fixed SQL text is interpolated, never a value. An optional
 * argument of None is bound as null, and the pattern "{x}::type is null or column = {x}" then
 * disables that clause. The casts give the database a type for a parameter bound as null.
 */
package fr.belrabex.daeau.iaeau.dao

import javax.inject.Inject

import anorm.SqlParser.{get, scalar}
import anorm.JodaParameterMetaData._
import anorm._
import fr.belrabex.daeau.iaeau.model.{PredMeasure, PredMeasureStat, PredPerf}
import org.joda.time.DateTime
import play.api.db.Database

class AnormPredMeasuresDao @Inject()(database: Database) extends PredMeasuresDao {

  // station, type, model and source of a row; the values are bound by name through `on`
  private val filter = """codestation = {id} and typestation = {type}
      and ({modelId}::integer is null or idmodele = {modelId}) and ({source}::varchar is null or source = {source})"""

  /**
   * Binds the four placeholders of filter, then appends the query's own bindings. Each query that
   * splices filter needs these bindings, or its placeholders stay unbound.
   */
  private def params(stationId: Int, stationType: String, modelId: Option[Int], source: Option[String],
                     more: NamedParameter*): Seq[NamedParameter] =
    Seq[NamedParameter]("id" -> stationId, "type" -> stationType, "modelId" -> modelId, "source" -> source) ++ more

  override def getPrevAndSuccDates(stationId: Int, modelId: Option[Int], source: Option[String], stationType: String,
                                   date: DateTime): Seq[Option[DateTime]] = database.withConnection { implicit c =>
    // The two scalar subqueries form one statement that always returns exactly one row. A side
    // with no matching simulation yields None: with nothing earlier than date, the result is
    // Seq(None, Some(next)). The order is always previous, then next.
    SQL(s"""select (select max(datesimulation) from station_hydro_mesures_pred where $filter and datesimulation < {date}),
                   (select min(datesimulation) from station_hydro_mesures_pred where $filter and datesimulation > {date})""")
      .on(params(stationId, stationType, modelId, source, "date" -> date): _*)
      .as((get[Option[DateTime]](1) ~ get[Option[DateTime]](2)).single) match { case prev ~ next => Seq(prev, next) }
  }

  override def getResultDates(stationId: Int, modelId: Option[Int], source: Option[String], stationType: String,
                              month: Option[DateTime]): Seq[DateTime] = database.withConnection { implicit c =>
    // Moves the given instant to the start of its month: day 17 at 10:00 gives start at day 1,
    // 00:00, and end at day 1 of the following month. The end is excluded.
    val start = month.map(_.withDayOfMonth(1).withTimeAtStartOfDay())
    // A None month binds start as null, which makes the date clause true, so every simulation date
    // is kept. The distinct folds the many predicted values of one simulation into one date.
    SQL(s"""select distinct datesimulation from station_hydro_mesures_pred where $filter
            and ({start}::timestamp is null or (datesimulation >= {start} and datesimulation < {end})) order by datesimulation""")
      .on(params(stationId, stationType, modelId, source, "start" -> start, "end" -> start.map(_.plusMonths(1))): _*)
      .as(scalar[DateTime].*)
  }

  override def getMeasures(stationId: Int, typeId: Int, stationType: String, modelId: Option[Int], source: Option[String],
                           simulationDate: Option[DateTime]): Seq[PredMeasure] = database.withConnection { implicit c =>
    // Without simulationDate, the predictions of every simulation come back, ordered by simulation
    // and then by predicted date.
    SQL(s"""select * from station_hydro_mesures_pred where $filter and typeid = {typeId}
            and ({simulationDate}::timestamp is null or datesimulation = {simulationDate}) order by datesimulation, datemesure""")
      .on(params(stationId, stationType, modelId, source, "typeId" -> typeId, "simulationDate" -> simulationDate): _*)
      .as(PredMeasure.parser.*)
  }

  override def hasPredMeasures(stationId: Int, stationType: String): Boolean = database.withConnection { implicit c =>
    // Applies no model or source filter; exists stops at the first matching row.
    SQL"select exists(select 1 from station_hydro_mesures_pred where codestation = $stationId and typestation = $stationType)"
      .as(scalar[Boolean].single)
  }

  override def getPredStats(stationId: Int, stationType: String): Seq[PredMeasureStat] = database.withConnection { implicit c =>
    // Returns one row per (type, model, source) group, and rows with a null idmodele form their
    // own group that parses as None.
    SQL"""select typeid, idmodele, source, max(datesimulation) maxsimulationdate, max(horizon) maxhorizon
          from station_hydro_mesures_pred where codestation = $stationId and typestation = $stationType
          group by typeid, idmodele, source order by typeid, idmodele, source""".as(PredMeasureStat.parser.*)
  }

  override def getPredPerfs(stationId: Int, typeId: Int, stationType: String, modelId: Option[Int],
                            source: Option[String]): Seq[PredPerf] = database.withConnection { implicit c =>
    // Uses the same optional model and source filter as the prediction queries, with scores
    // ordered by name.
    SQL(s"select nomperf, valeurperf from station_hydro_pred_perfs where $filter and typeid = {typeId} order by nomperf")
      .on(params(stationId, stationType, modelId, source, "typeId" -> typeId): _*)
      .as(PredPerf.parser.*)
  }

  override def getMeasuresWithHorizon(stationId: Int, modelId: Option[Int], source: Option[String], stationType: String,
                                      horizon: Int, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[PredMeasure] =
    database.withConnection { implicit c =>
      // Both date bounds are inclusive, and each is dropped when None. Sorting by predicted date
      // first places successive simulations for the same date next to each other.
      SQL(s"""select * from station_hydro_mesures_pred where $filter and horizon = {horizon}
              and ({startDate}::timestamp is null or datemesure >= {startDate}) and ({endDate}::timestamp is null or datemesure <= {endDate})
              order by datemesure, datesimulation""")
        .on(params(stationId, stationType, modelId, source, "horizon" -> horizon, "startDate" -> startDate,
          "endDate" -> endDate): _*)
        .as(PredMeasure.parser.*)
    }
}
