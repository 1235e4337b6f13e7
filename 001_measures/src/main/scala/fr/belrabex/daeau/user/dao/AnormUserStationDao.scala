/*
 * Answers which stations a user may see for a station type and module, and records a right for the
 * creator of a new station.
 */
package fr.belrabex.daeau.user.dao

import anorm.SqlParser.scalar
import anorm._
import fr.belrabex.constants.StationTypeConstants
import fr.belrabex.daeau.user.itf.UserStationDao
import javax.inject.Inject
import play.api.db.Database

/** Rights are rows of utilisateurs_stations; a null module stands for every module, a null station for every station. */
class AnormUserStationDao @Inject()(database: Database) extends UserStationDao {

  override def getAvailableStation(user: String, stationType: String, module: String): Seq[String] = database.withConnection { implicit c =>
    val rights = SQL"""select codestation from utilisateurs_stations
                       where login = $user and typestation = $stationType and (module = $module or module is null)"""
      .as(scalar[Option[Int]].*)
    // A row with a null codestation grants every station, so it wins over any listed ids. Rows 4,
    // null, 4 give Seq(ALL), rows 4, 4, 7 give Seq("4", "7"), and no rows give an empty Seq.
    if (rights.contains(None)) Seq(StationTypeConstants.ALL) else rights.flatten.distinct.map(_.toString)
  }

  /**
   * A None user inserts nothing and opens no connection.
   */
  override def addUserRightsCreation(user: Option[String], stationId: Int, stationType: String): Unit = user.foreach { login =>
    database.withConnection { implicit c =>
      SQL"insert into utilisateurs_stations (login, typestation, module, codestation) values ($login, $stationType, null, $stationId)"
        .executeUpdate()
    }
  }
}
