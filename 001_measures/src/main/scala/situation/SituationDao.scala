/*
 * Declares the situation queries, which Guice binds to AnormSituationDao unless another binding is
 * given.
 */
package situation

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.station.threshold.StationThreshold
import model.KeyFigure
import org.joda.time.DateTime
@ImplementedBy(classOf[AnormSituationDao])
trait SituationDao {

  /**
   * validOnly defaults to None, and SituationController never passes it.
   */
  def getHydroSituation(hydroIds: Seq[Int], endDate: DateTime, thresholds: Seq[StationThreshold],
                        dataType : Int, validOnly: Option[Boolean] = None): Seq[HydroSituation]

  def getHydrometerMeasuresSituation(hydrometers: Seq[Long]) : Seq[HydroMeasuresSituation]

  def getHydroDaySituation(hydroIds: Seq[Int], dataType: Int, date:DateTime, nbDays:Int) : Seq[HydroSituationDays]

  def getKeyFigures : Seq[KeyFigure]

  def getCountObservations: Seq[KeyFigure]

  /**
   * Returns a single count rather than key figures.
   */
  def getCountStation() : Int
}
