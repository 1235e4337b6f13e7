/*
 * Stores prediction models per station in station_hydro_modeles, keyed by model id plus station
 * code and type. setModels and insert run inside one transaction, while update and delete match on
 * all three keys. insertWithId writes a row on a connection supplied by its caller, so it joins
 * that caller's transaction.
 */
package fr.belrabex.daeau.iaeau.dao

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm._
import fr.belrabex.daeau.iaeau.model.IAEauModel
import play.api.db.Database

class AnormIAEauModelDao @Inject()(database: Database) extends IAEauModelDao {

  override def getModels(stationId: Int, stationType: String): Seq[IAEauModel] = database.withConnection { implicit c =>
    SQL"select * from station_hydro_modeles where codestation = $stationId and typestation = $stationType order by idmodele"
      .as(IAEauModel.parser.*)
  }

  override def setModels(stationId: Int, stationType: String, models: Seq[IAEauModel], user: String): Int =
    database.withTransaction { implicit c =>
      // The delete and the inserts share one transaction, so an insert that throws rolls the
      // delete back and the old models stay.
      SQL"delete from station_hydro_modeles where codestation = $stationId and typestation = $stationType".executeUpdate()
      // The sum counts the inserted rows. An empty list removes every model of the station and
      // returns 0.
      models.map(m => insertWithId(m.idModel, stationId, stationType, m, user)).sum
    }

  override def insert(stationId: Int, stationType: String, model: IAEauModel, user: String): Int =
    database.withTransaction { implicit c =>
      // The next id is taken over the whole table, not per station: existing ids 3 and 7 give 8,
      // and an empty table gives 1.
      val id = SQL"select coalesce(max(idmodele), 0) + 1 from station_hydro_modeles".as(scalar[Int].single)
      insertWithId(id, stationId, stationType, model, user)
      // Returns the new id, not the inserted row count.
      id
    }

  override def update(stationId: Int, stationType: String, model: IAEauModel, user: String): Int =
    database.withConnection { implicit c =>
      // Matches on the station as well, so a model id that belongs to another station updates
      // nothing and returns 0.
      SQL"""update station_hydro_modeles set typeid = ${model.typeId}, nom = ${model.name}, typemodele = ${model.modelType},
            horizon = ${model.horizon}, jobid = ${model.jobId}, loginmaj = $user, datemaj = now()
            where idmodele = ${model.idModel} and codestation = $stationId and typestation = $stationType""".executeUpdate()
    }

  override def delete(stationId: Int, stationType: String, model: IAEauModel): Int = database.withConnection { implicit c =>
    SQL"""delete from station_hydro_modeles
          where idmodele = ${model.idModel} and codestation = $stationId and typestation = $stationType""".executeUpdate()
  }

  /**
   * Takes the caller's implicit connection instead of opening one, so the insert runs in that
   * caller's transaction.
   */
  private def insertWithId(id: Int, stationId: Int, stationType: String, m: IAEauModel, user: String)(implicit c: Connection): Int =
    SQL"""insert into station_hydro_modeles (idmodele, codestation, typestation, typeid, nom, typemodele, horizon, jobid, loginmaj, datemaj)
          values ($id, $stationId, $stationType, ${m.typeId}, ${m.name}, ${m.modelType}, ${m.horizon}, ${m.jobId}, $user, now())""".executeUpdate()
}
