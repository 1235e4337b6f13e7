/*
 * Lists every station-contributor link of a station type from stations_intervenants, ordered by
 * station and then contributor. Only the two columns the link parser needs are selected.
 */
package fr.belrabex.daeau.station.links.contributor

import anorm._
import javax.inject.Inject
import play.api.db.Database

class AnormStationContributorDao @Inject()(database: Database) extends StationContributorDao {

  override def getAll(stationType: String): Seq[StationContributorLink] = database.withConnection { implicit c =>
    SQL"select codestation, codeintervenant from stations_intervenants where typestation = $stationType order by codestation, codeintervenant"
      .as(StationContributorLink.parser.*)
  }
}
