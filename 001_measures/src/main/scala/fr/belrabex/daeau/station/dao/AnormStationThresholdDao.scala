/*
 * Stores station thresholds in stations_hydro_seuils, keyed by integer station code, station type
 * and a data type stored as text. Both replace methods delete and then reinsert inside one
 * transaction, through a private insert that reuses the caller's connection. A failure therefore
 * leaves the old thresholds in place.
 */
package fr.belrabex.daeau.station.dao

import java.sql.Connection
import javax.inject.Inject

import anorm._
import fr.belrabex.daeau.station.itf.StationThresholdDao
import fr.belrabex.daeau.station.threshold.StationThreshold
import play.api.db.Database

class AnormStationThresholdDao @Inject()(database: Database) extends StationThresholdDao {

  // station ids arrive as text
  private def code(stationId: String): Int = stationId.toInt

  override def get(stationId: String, stationType: String): Seq[StationThreshold] = database.withConnection { implicit c =>
    SQL"""select * from stations_hydro_seuils where codestation = ${code(stationId)} and typestation = $stationType
          order by type, valeur""".as(StationThreshold.parser.*)
  }

  override def getAllStationThresholds(stationType: String): Seq[StationThreshold] = database.withConnection { implicit c =>
    SQL"select * from stations_hydro_seuils where typestation = $stationType order by codestation, type, valeur"
      .as(StationThreshold.parser.*)
  }

  override def update(stationId: String, stationType: String, thresholds: Seq[StationThreshold]): Int =
    database.withTransaction { implicit c =>
      SQL"delete from stations_hydro_seuils where codestation = ${code(stationId)} and typestation = $stationType".executeUpdate()
      // Each threshold keeps its own dataType, so this rewrites the thresholds of every data type.
      // The return value is the number of inserted rows.
      thresholds.map(t => insert(stationId, stationType, t, t.dataType)).sum
    }

  override def updateWithDataType(stationId: String, stationType: String, dataType: Int, thresholds: Seq[StationThreshold]): Int =
    database.withTransaction { implicit c =>
      // The data type is compared as text because the type column holds strings: 3 matches the row
      // typed '3'.
      SQL"""delete from stations_hydro_seuils where codestation = ${code(stationId)} and typestation = $stationType
            and type = ${dataType.toString}""".executeUpdate()
      // Every inserted threshold is stored under this data type, whatever its own dataType field
      // holds.
      thresholds.map(t => insert(stationId, stationType, t, Some(dataType.toString))).sum
    }

  private def insert(stationId: String, stationType: String, t: StationThreshold, dataType: Option[String])(implicit c: Connection): Int =
    // t.id is not written; the station code always comes from stationId.
    SQL"""insert into stations_hydro_seuils (codestation, typestation, type, nom, valeur, couleur)
          values (${code(stationId)}, $stationType, $dataType, ${t.name}, ${t.value}, ${t.color})""".executeUpdate()
}
