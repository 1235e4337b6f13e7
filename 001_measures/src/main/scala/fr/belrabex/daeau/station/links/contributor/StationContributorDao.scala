package fr.belrabex.daeau.station.links.contributor

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormStationContributorDao])
trait StationContributorDao {
  /** The contributor links of every station of the type. */
  def getAll(stationType: String): Seq[StationContributorLink]
}
