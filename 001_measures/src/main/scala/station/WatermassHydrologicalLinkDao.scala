/*
 * Declares a water-mass lookup of station links; Guice injects the Anorm class by default.
 */
package station

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormWatermassHydrologicalLinkDao])
trait WatermassHydrologicalLinkDao {

  def getByWatermass(watermassCode: String): Seq[WatermassHydrologicalLink]
}
