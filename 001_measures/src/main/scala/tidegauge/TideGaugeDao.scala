/*
 * The tide gauge data source, bound by default to the Anorm implementation.
 */
package tidegauge

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormTideGaugeDao])
trait TideGaugeDao {
  def getDatasByTideGauge(filter: TideGaugeFilter): Seq[TideGaugeData]
}
