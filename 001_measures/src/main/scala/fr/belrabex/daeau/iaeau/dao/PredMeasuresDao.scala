package fr.belrabex.daeau.iaeau.dao

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.iaeau.model.{PredMeasure, PredMeasureStat, PredPerf}
import org.joda.time.DateTime

/** Predictions of a station; a model or source left empty does not filter. */
@ImplementedBy(classOf[AnormPredMeasuresDao])
trait PredMeasuresDao {

  /** The last simulation date before `date` and the first one after it. */
  def getPrevAndSuccDates(stationId: Int, modelId: Option[Int], source: Option[String], stationType: String,
                          date: DateTime): Seq[Option[DateTime]]

  /** The simulation dates of the month of `month` (all of them without a month). */
  def getResultDates(stationId: Int, modelId: Option[Int], source: Option[String], stationType: String,
                     month: Option[DateTime]): Seq[DateTime]

  /** The predictions of a data type, of one simulation when `simulationDate` is given. */
  def getMeasures(stationId: Int, typeId: Int, stationType: String, modelId: Option[Int], source: Option[String],
                  simulationDate: Option[DateTime]): Seq[PredMeasure]

  def hasPredMeasures(stationId: Int, stationType: String): Boolean

  def getPredStats(stationId: Int, stationType: String): Seq[PredMeasureStat]

  def getPredPerfs(stationId: Int, typeId: Int, stationType: String, modelId: Option[Int], source: Option[String]): Seq[PredPerf]

  /** The predictions made `horizon` days ahead, for dates between the given bounds. */
  def getMeasuresWithHorizon(stationId: Int, modelId: Option[Int], source: Option[String], stationType: String, horizon: Int,
                             startDate: Option[DateTime], endDate: Option[DateTime]): Seq[PredMeasure]
}
