/*
 * Reads the water-mass links of hydrometric stations for one water-mass code from the database.
 */
package station

import anorm._
import javax.inject.Inject
import play.api.db.Database

class AnormWatermassHydrologicalLinkDao @Inject()(database: Database) extends WatermassHydrologicalLinkDao {

  override def getByWatermass(watermassCode: String): Seq[WatermassHydrologicalLink] = database.withConnection { implicit c =>
    // The code is bound as a query parameter; rows come ordered by station, and an unknown code
    // gives an empty list.
    SQL"select codestation, code_me, type from stations_hydro_masses_eau where code_me = $watermassCode order by codestation"
      .as(WatermassHydrologicalLink.parser.*)
  }
}
