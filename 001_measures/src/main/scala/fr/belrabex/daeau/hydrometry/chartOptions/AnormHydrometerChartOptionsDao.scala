/*
 * Stores each station's chart axis settings in stations_hydro_options_graphique, reading them
 * ordered by data type and replacing them as a whole.
 */
package fr.belrabex.daeau.hydrometry.chartOptions

import javax.inject.Inject

import anorm._
import play.api.db.Database

class AnormHydrometerChartOptionsDao @Inject()(database: Database) extends HydrometerChartOptionsDao {

  override def get(stationId: Int): Seq[HydrometerChartOptions] = database.withConnection { implicit c =>
    SQL"select * from stations_hydro_options_graphique where codestation = $stationId order by typedonnee"
      .as(HydrometerChartOptions.parser.*)
  }

  /**
   * The delete and inserts share one transaction, so a failing insert undoes the delete. The sum
   * counts inserted rows, e.g. three options give 3; an empty list just clears the station.
   */
  override def update(stationId: Int, options: Seq[HydrometerChartOptions]): Int = database.withTransaction { implicit c =>
    SQL"delete from stations_hydro_options_graphique where codestation = $stationId".executeUpdate()
    options.map(o =>
      SQL"""insert into stations_hydro_options_graphique (codestation, typedonnee, minimum, maximum, intervalle)
            values ($stationId, ${o.dataType}, ${o.minimum}, ${o.maximum}, ${o.interval})""".executeUpdate()
    ).sum
  }
}
