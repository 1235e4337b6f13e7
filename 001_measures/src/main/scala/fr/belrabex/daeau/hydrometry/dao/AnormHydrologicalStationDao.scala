/*
 * Stores hydrometric stations in stations_hydro together with their network links, their
 * contributor links (stations_intervenants rows of the HYDROMETRY type) and their observations in
 * hydro_observations. The list readers go through stations, which filters by an optional id list
 * and optional query params. withLinks then attaches the link codes of all listed stations in two
 * extra queries. insert, update, updateLinks and delete change a station and its links in one
 * transaction. writeLinks takes the caller's connection so that its statements run inside that
 * transaction.
 */
package fr.belrabex.daeau.hydrometry.dao

import java.sql.Connection

import anorm.SqlParser.scalar
import anorm._
import fr.belrabex.daeau.hydrometry.domain.{HydroListSpecific, HydroStationLinks, HydroStationWithLinks}
import fr.belrabex.daeau.hydrometry.domain.input.HydrologicalObservationInput
import fr.belrabex.daeau.hydrometry.itf.HydrologicalStationDao
import fr.belrabex.constants.StationTypeConstants
import fr.belrabex.daeau.hydrometry.model.HydroStation
import fr.belrabex.daeau.station.domain.input.GetAllQueryParams
import fr.belrabex.daeau.station.itf.DataTypeDao
import fr.belrabex.daeau.station.model.DataType
import javax.inject.Inject
import play.api.db.Database

class AnormHydrologicalStationDao @Inject()(database: Database, dataTypeDao: DataTypeDao) extends HydrologicalStationDao {

  /** The station type of the hydrometric stations' rows in stations_intervenants. */
  private val contributorType = "HYDROMETRY"
  /**
   * Reads the first two columns by position as a (station id, linked code) pair, for both the
   * network and the contributor queries.
   */
  private val link = SqlParser.get[Int](1) ~ SqlParser.get[Int](2) map { case station ~ code => (station, code) }

  /** The stations among ids (all when None) that match the given params, ordered by id. */
  private def stations[T](parser: RowParser[T], ids: Option[Seq[Int]], params: Option[GetAllQueryParams] = None): Seq[T] =
    // An empty id list returns Nil without querying, while None means no id filter. Seq(0) is
    // bound only so the in list is never empty, and the ids.isEmpty flag, true for None, makes it
    // ignored. A None param is bound as null and cast so its test is skipped, e.g. only townCode
    // set returns that town's stations.
    if (ids.exists(_.isEmpty)) Nil else database.withConnection { implicit c =>
      val p = params.getOrElse(GetAllQueryParams(None, None, None))
      val list: Seq[Int] = ids.getOrElse(Seq(0))
      SQL"""select *, gettownname(codecommune) city from stations_hydro
            where (${ids.isEmpty} or codestation in ($list))
            and (cast(${p.code} as varchar) is null or codehydro = ${p.code})
            and (cast(${p.townCode} as varchar) is null or codecommune = ${p.townCode})
            and (cast(${p.stationType} as integer) is null or typestation = ${p.stationType})
            order by codestation""".as(parser.*)
    }

  /**
   * Two queries fetch the links of all listed stations at once, grouped by station id. A station
   * with no rows gets Some(Nil). Stations keep their order and each list keeps its sorted code
   * order.
   */
  private def withLinks(stations: Seq[HydroStation]): Seq[HydroStationWithLinks] = if (stations.isEmpty) Nil else
    database.withConnection { implicit c =>
      val ids = stations.map(_.id)
      val networks = SQL"select codestation, codereseau from stations_hydro_reseaux where codestation in ($ids) order by codereseau"
        .as(link.*).groupMap(_._1)(_._2)
      val contributors = SQL"""select codestation, codeintervenant from stations_intervenants
                               where typestation = $contributorType and codestation in ($ids) order by codeintervenant"""
        .as(link.*).groupMap(_._1)(_._2)
      stations.map(s => HydroStationWithLinks(Some(s.id), s.code, s.name, s.stationType, s.townCode, s.x, s.y, s.projection,
        s.waterShed, s.contactCode, s.comment, s.updateDate, s.updateLogin, Some(networks.getOrElse(s.id, Nil)),
        Some(contributors.getOrElse(s.id, Nil))))
    }

  /** Replaces the station's networks and contributors by the given ones; a None list is left as it is. */
  private def writeLinks(id: Int, networks: Option[Seq[Int]], contributors: Option[Seq[Int]])(implicit c: Connection): Unit = {
    // Each list is deleted and then reinserted. Some(Nil) clears a list and None leaves it
    // untouched.
    networks.foreach { codes =>
      SQL"delete from stations_hydro_reseaux where codestation = $id".executeUpdate()
      codes.foreach(code => SQL"insert into stations_hydro_reseaux (codestation, codereseau) values ($id, $code)".executeUpdate())
    }
    contributors.foreach { codes =>
      // Only HYDROMETRY rows are deleted, so contributor rows of other station types with the same
      // codestation stay.
      SQL"delete from stations_intervenants where typestation = $contributorType and codestation = $id".executeUpdate()
      codes.foreach(code => SQL"""insert into stations_intervenants (typestation, codestation, codeintervenant)
                                  values ($contributorType, $id, $code)""".executeUpdate())
    }
  }

  /**
   * singleOpt gives None when no row matches and fails if several do.
   */
  override def get(id: Double): Option[HydroStation] = database.withConnection { implicit c =>
    SQL"select * from stations_hydro where codestation = $id".as(HydroStation.parser.singleOpt)
  }

  /**
   * toInt truncates the Double ids, e.g. 12.7 looks up station 12.
   */
  override def getAll(ids: Option[Seq[Double]]): Seq[HydroStation] = stations(HydroStation.parser, ids.map(_.map(_.toInt)))

  override def getAllWithParams(params: Option[GetAllQueryParams], ids: Option[Seq[Int]]): Seq[HydroListSpecific] =
    stations(HydroListSpecific.parser, ids, params)

  override def getAllWithLinks(ids: Option[Seq[Int]]): Seq[HydroStationWithLinks] = withLinks(stations(HydroStation.parser, ids))

  override def getAllWithAllLinks(ids: Option[Seq[Double]]): Seq[HydroStationWithLinks] = getAllWithLinks(ids.map(_.map(_.toInt)))

  /**
   * With None ids and default params, this returns every station in list form.
   */
  override def getAllWithGeoOutput(): Seq[HydroListSpecific] = stations(HydroListSpecific.parser, None)

  override def getAllWithGeoOutputByIds(ids: Option[Seq[Double]]): Seq[HydroListSpecific] =
    stations(HydroListSpecific.parser, ids.map(_.map(_.toInt)))

  /**
   * Reuses the list path with a one-id list; headOption gives None for an unknown id.
   */
  override def getWithLinks(id: Int): Option[HydroStationWithLinks] = getAllWithLinks(Some(Seq(id))).headOption

  override def getByWaterShed(code: Double): Seq[HydroStation] = database.withConnection { implicit c =>
    SQL"select * from stations_hydro where codebassinversant = $code order by codestation".as(HydroStation.parser.*)
  }

  /**
   * The new id is max(codestation) + 1, or 1 for an empty table, computed inside the insert and
   * returned by returning. The links are then written under that id in the same transaction,
   * giving (1, id), or None if no id came back.
   */
  override def insert(station: HydroStationWithLinks, user: String): Option[(Int, Int)] = database.withTransaction { implicit c =>
    SQL"""insert into stations_hydro (codestation, codehydro, nom, typestation, codecommune, x, y, typeprojection,
                                      codebassinversant, codecontact, commentaire, datemaj, loginmaj)
          values ((select coalesce(max(codestation), 0) + 1 from stations_hydro), ${station.code}, ${station.name},
                  ${station.stationType}, ${station.townCode}, ${station.x}, ${station.y}, ${station.projection},
                  ${station.waterShed}, ${station.contactCode}, ${station.comment}, now(), $user)
          returning codestation""".as(scalar[Int].singleOpt).map { id =>
      writeLinks(id, station.networks, station.contributors)
      (1, id)
    }
  }

  override def update(station: HydroStationWithLinks, user: String): Int = database.withTransaction { implicit c =>
    val updated = SQL"""update stations_hydro set codehydro = ${station.code}, nom = ${station.name}, typestation = ${station.stationType},
                          codecommune = ${station.townCode}, x = ${station.x}, y = ${station.y}, typeprojection = ${station.projection},
                          codebassinversant = ${station.waterShed}, codecontact = ${station.contactCode},
                          commentaire = ${station.comment}, datemaj = now(), loginmaj = $user
                        where codestation = ${station.id}""".executeUpdate()
    // Links are rewritten only when a row was updated. A None id binds null, which matches no row,
    // so 0 is returned and the links are left alone.
    if (updated > 0) station.id.foreach(writeLinks(_, station.networks, station.contributors))
    updated
  }

  override def updateLinks(links: HydroStationLinks, user: String): Int = database.withTransaction { implicit c =>
    // Touches the update date and login first; 0 means the station does not exist, and then the
    // links are not written.
    val updated = SQL"update stations_hydro set datemaj = now(), loginmaj = $user where codestation = ${links.id}".executeUpdate()
    if (updated > 0) writeLinks(links.id, links.networks, links.contributors)
    updated
  }

  override def delete(id: Int): Int = database.withTransaction { implicit c =>
    // Clears the networks and contributors (Some(Nil) deletes without inserting), then the water
    // body links and hydrometry user rows, and removes the station row last. All of this runs in
    // one transaction. Only the station rows deleted are counted.
    writeLinks(id, Some(Nil), Some(Nil))
    SQL"delete from stations_hydro_masses_eau where codestation = $id".executeUpdate()
    SQL"delete from utilisateurs_stations where typestation = ${StationTypeConstants.TYPE_STATION_HYDRO} and codestation = $id".executeUpdate()
    SQL"delete from stations_hydro where codestation = $id".executeUpdate()
  }

  override def updateContact(user: String, id: Double, contactCode: Int): Int = database.withConnection { implicit c =>
    // A single statement outside any transaction; it returns the rows updated, 0 for an unknown
    // id.
    SQL"update stations_hydro set codecontact = $contactCode, datemaj = now(), loginmaj = $user where codestation = $id".executeUpdate()
  }

  override def updateLocalisation(user: String, id: Double, x: Double, y: Double, projection: Double): Int =
    database.withConnection { implicit c =>
      SQL"""update stations_hydro set x = $x, y = $y, typeprojection = $projection, datemaj = now(), loginmaj = $user
            where codestation = $id""".executeUpdate()
    }

  /**
   * Delegates to the injected DataTypeDao without querying this database.
   */
  override def getHydrologicalStationDataTypes: Seq[DataType] = dataTypeDao.getHydroDataTypes

  override def getAllLastObservations: Seq[HydrologicalObservationInput] = database.withConnection { implicit c =>
    // distinct on keeps the first row of each station under this order: its latest observation
    // date and, among equal dates, the highest id.
    SQL"select distinct on (codestation) * from hydro_observations order by codestation, dateobservation desc, id desc"
      .as(HydrologicalObservationInput.parser.*)
  }

  override def getObservationsByStation(id: Int): Seq[HydrologicalObservationInput] = database.withConnection { implicit c =>
    // Oldest first, with id ordering the observations of the same date.
    SQL"select * from hydro_observations where codestation = $id order by dateobservation, id".as(HydrologicalObservationInput.parser.*)
  }

  override def createObservation(user: String, obs: HydrologicalObservationInput): Int = database.withConnection { implicit c =>
    // The Joda date is converted to java.util.Date for binding.
    SQL"""insert into hydro_observations (codestation, dateobservation, typeobservation, codeobservation, idevent, loginmaj, datemaj)
          values (${obs.stationId}, ${obs.observationDate.toDate}, ${obs.observationType}, ${obs.observationCode}, ${obs.eventId}, $user, now())"""
      .executeUpdate()
  }

  override def updateObservation(user: String, obs: HydrologicalObservationInput): Int = database.withConnection { implicit c =>
    // Matched by obs.id, every field is rewritten, codestation included, so an observation can
    // move to another station.
    SQL"""update hydro_observations set codestation = ${obs.stationId}, dateobservation = ${obs.observationDate.toDate},
          typeobservation = ${obs.observationType}, codeobservation = ${obs.observationCode}, idevent = ${obs.eventId},
          loginmaj = $user, datemaj = now() where id = ${obs.id}""".executeUpdate()
  }

  override def deleteObservation(obs: HydrologicalObservationInput): Int = database.withConnection { implicit c =>
    // Only obs.id is used; the other fields are ignored.
    SQL"delete from hydro_observations where id = ${obs.id}".executeUpdate()
  }
}
