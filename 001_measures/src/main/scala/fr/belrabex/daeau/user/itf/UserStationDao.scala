package fr.belrabex.daeau.user.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.user.dao.AnormUserStationDao

@ImplementedBy(classOf[AnormUserStationDao])
trait UserStationDao {
  /** Seq("ALL") when the user may see every station of the type in the module, else the ids he may see (empty: none). */
  def getAvailableStation(user: String, stationType: String, module: String): Seq[String]

  /** Gives the creator of a station the right to see it in every module. */
  def addUserRightsCreation(user: Option[String], stationId: Int, stationType: String): Unit
}
