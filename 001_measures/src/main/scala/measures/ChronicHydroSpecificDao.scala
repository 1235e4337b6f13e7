/*
 * Declares the data access contract for hydrometric chronic measures, bookmark stats and data-type
 * checks, bound by default to an Anorm implementation.
 */
package measures

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.hydrometry.chronic.HydroChronicMeasure
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormChronicHydroSpecificDao])
trait ChronicHydroSpecificDao {

  def getLastMeasures(ids: Seq[Int], date: Option[DateTime]): Seq[HydroChronicMeasure]
  def getCheckDataType(code: Int): Boolean

  def getBookmarkStats(code: Int): Seq[HydroBookMarkStats]
}
