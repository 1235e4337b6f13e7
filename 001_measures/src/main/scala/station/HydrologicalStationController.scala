/*
 * Handles JSON messages about hydrological stations. Each public method validates the incoming
 * JsValue with one of the Reads declared here, calls the injected DAOs and returns the reply as a
 * JSON string. Read methods first look up the caller's station rights through userStationDao and
 * CommonReadUtil.getAllowedStations: FORBIDEN gives an empty list, ALL queries without an id
 * filter, and anything else limits the query to the allowed ids. Write methods return counts under
 * update, insert and delete keys, and a body that fails validation gives an error object, usually
 * 400. dataTypeRecalculateVolumes rebuilds a derived volume series in SQL inside one transaction.
 */
package station

import javax.inject.Inject

import anorm.{RowParser, SqlParser, ~}
import measures.ChronicHydroSpecificDao
import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.functional.syntax._
import _root_.util.ErrorUtil
import fr.belrabex.constants.StationTypeConstants
import fr.belrabex.daeau.hydrometry.domain.{HydroListSpecific, HydroStationLinks, HydroStationWithLinks}
import fr.belrabex.daeau.hydrometry.domain.input.HydrologicalObservationInput
import fr.belrabex.daeau.hydrometry.itf.HydrologicalStationDao
import fr.belrabex.daeau.hydrometry.model.HydroStation
import fr.belrabex.daeau.hydrometry.domain.input.HydrologicalObservationInput._
import fr.belrabex.daeau.hydrometry.model.HydroStation._
import fr.belrabex.daeau.station.domain.input.GetAllQueryParams
import fr.belrabex.daeau.station.itf.DataTypeDao
import fr.belrabex.daeau.station.links.contributor.StationContributorDao
import fr.belrabex.daeau.station.model.DataType
import fr.belrabex.daeau.user.itf.UserStationDao
import play.api.db.Database
import tidegauge.{TideGaugeDao, TideGaugeFilter}
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.util.{LogUtil, StatUtil}
import fr.belrabex.rabbitmq.api.application.constants.{StatisticEventTypeConstants, StatisticModuleConstants}
import fr.belrabex.rabbitmq.api.application.utils.SwaggerUtil._
import fr.belrabex.rabbitmq.util.ErrorUtil.jsonError
import fr.belrabex.utils.CommonReadUtil

/**
 * Singleton with no mutable state of its own: the Reads below are built once and shared by every
 * call, and all persistence goes through the injected DAOs and the database.
 */
@javax.inject.Singleton
class HydrologicalStationController @Inject()(implicit logUtil: LogUtil,
                                              hydrologicalStationDao: HydrologicalStationDao,
                                              watermassHydrologicalLinkDao: WatermassHydrologicalLinkDao,
                                              stationContributorDao: StationContributorDao,
                                              userStationDao: UserStationDao,
                                              tideGaugeDao: TideGaugeDao,
                                              chronicHydroSpecificDao: ChronicHydroSpecificDao,
                                              dataTypeDao: DataTypeDao,
                                              database: Database,
                                              statUtil: StatUtil) extends Producer {

  /**
   * Yields the tuple (user, module); both keys are required, so a body missing either one fails
   * validation.
   */
  val userReadsWithModule = ((JsPath \ "user").read[String] and (JsPath \ "module").read[String]).tupled
  /**
   * The queryParams key is optional: when it is absent the result is JsSuccess(None), not an
   * error.
   */
  val hydrologicalStationParamsReads: Reads[Option[GetAllQueryParams]] = (JsPath \ "queryParams").readNullable[GetAllQueryParams]
  /**
   * Tuple order is (user, ids, withLinks, module). Only withLinks may be absent.
   */
  val hydrologicalStationIdsReads: Reads[(String, Seq[Int], Option[Boolean], String)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "hydrologicalStationIds").read[Seq[Int]] and
      (JsPath \ "withLinks").readNullable[Boolean] and
      (JsPath \ "module").read[String]
    ).tupled

  /**
   * The observation sits under a nested observation key rather than at the top level of the body.
   */
  val hydrologicalStationObservationReads: Reads[HydrologicalObservationInput] = (JsPath \ "observation").read[HydrologicalObservationInput]

  /**
   * Yields (user, id), with id read as Int.
   */
  val hydrometerIdUserReads: Reads[(String, Int)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "id").read[Int])
    .tupled

  /**
   * Swagger-documented reader that yields (user, queryParams, module). The HTTP body type it
   * documents is Option[GetAllQueryParams].
   */
  val hydrometerParamsUserReads: SwaggerReads[(String, Option[GetAllQueryParams], String)] =
    new SwaggerPath(JsPath \ "user").read[String]() and
      new SwaggerPath(JsPath \ "queryParams").readNullable[GetAllQueryParams]() and
      new SwaggerPath(JsPath \ "module").read[String]().withHttpBodyType[Option[GetAllQueryParams]]

  /**
   * The id is read as a Double, with a description and example value 14 for the Swagger output.
   * get truncates it to Int before the lookup.
   */
  val codeWithPlateformRead: SwaggerReads[(Double, String, String)] = {
    new SwaggerPath(JsPath \ "id").read[Double]("Id de la station", JsNumber(14)) and
      new SwaggerPath(JsPath \ "user").read[String]() and
      new SwaggerPath(JsPath \ "platform").read[String]()
  }

  /**
   * Yields (user, code), with code read as an Int.
   */
  val hydrometerReadBookmarkStats: Reads[(String, Int)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "code").read[Int]
    ).tupled

  /**
   * Lists stations with the optional query parameters, restricted to the stations that the user
   * named in the body may see.
   */
  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, Option[GetAllQueryParams], String)](hydrometerParamsUserReads).fold(
      error => {
        logUtil.error("Error validate Json to get all hydrologicalStation :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      {
        // The module bound here shadows the method parameter, so the rights lookup uses the module
        // sent in the body.
        case (validateUser, queryParams, module) =>
          // Fetches the station ids this user may access for hydro stations in this module. They
          // are converted to Int below.
          val allowStations = userStationDao.getAvailableStation(
            validateUser, StationTypeConstants.TYPE_STATION_HYDRO, module
          )
          // Classifies the rights list as FORBIDEN, ALL or a restricted list. The two constants
          // are compared by equality below.
          val allowedStations = CommonReadUtil.getAllowedStations(allowStations)
          val result: Seq[HydroListSpecific] = {
            // A user with no rights gets an empty JSON array, not an error status.
            if (StationTypeConstants.FORBIDEN == allowedStations)
              Nil
            else if (StationTypeConstants.ALL == allowedStations)
              // Full access passes no id filter. Otherwise the DAO receives Some of the allowed
              // ids.
              hydrologicalStationDao.getAllWithParams(queryParams)
            else hydrologicalStationDao.getAllWithParams(queryParams,
              Some(allowStations.map(_.toInt))
            )
          }

          Json.toJson(result).toString()
      }
    )
  }

  /**
   * Same rights filtering as getAll, but the user comes from the body while the module comes from
   * the method parameter.
   */
  def getAllWithLinks(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[String](CommonReadUtil.userReads).fold(
      error => {
        logUtil.error("Error validate Json to get all hydrologicalStation with links :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      validateUser => {
        val allowStations = userStationDao.getAvailableStation(
          validateUser, StationTypeConstants.TYPE_STATION_HYDRO, module
        )
        val allowedStations = CommonReadUtil.getAllowedStations(allowStations)
        val result: Seq[HydroStationWithLinks] = {
          if (StationTypeConstants.FORBIDEN == allowedStations)
            Nil
          else if (StationTypeConstants.ALL == allowedStations)
            hydrologicalStationDao.getAllWithLinks()
          else hydrologicalStationDao.getAllWithLinks(
            Some(allowStations.map(_.toInt))
          )
        }

        Json.toJson(result).toString()
      }
    )
  }

  /**
   * Returns stations in their geographic output form. Both user and module are read from the body,
   * and the body's module shadows the parameter.
   */
  def getAllHydrologicalStationWithGeoOutput(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(String, String)](userReadsWithModule).fold(
      error => {
        logUtil.error("Error validate Json to get all hydrologicalStation :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      {
        case (validateUser, module) =>
          val allowStations = userStationDao.getAvailableStation(validateUser, StationTypeConstants.TYPE_STATION_HYDRO, module)
          val allowedStations = CommonReadUtil.getAllowedStations(allowStations)
          if (StationTypeConstants.FORBIDEN == allowedStations)
            Json.toJson(Seq.empty[HydroListSpecific]).toString()
          else if (StationTypeConstants.ALL == allowedStations)
            Json.toJson(
              hydrologicalStationDao.getAllWithGeoOutput()
            ).toString()
          else {
            // Ids are converted to Double here because getAllWithGeoOutputByIds takes Doubles,
            // whereas getAll above takes Ints.
            val ids = allowStations.map(_.toDouble)

            Json.toJson(
              hydrologicalStationDao.getAllWithGeoOutputByIds(Some(ids))).toString()
          }
      }
    )
  }

  /**
   * Loads the requested stations, optionally with all their links, and keeps only those the user
   * may access.
   */
  def getHydrologicalStationByIds(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, Seq[Int], Option[Boolean], String)](hydrologicalStationIdsReads).fold(
      error => {
        logUtil.error("Error validate Json to get all hydrologicalStation :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      {
        case (validateUser, hydrologicalStationIds, withLinks, module) =>
          // An empty id list returns an empty array at once, without querying the rights.
          if (hydrologicalStationIds.nonEmpty) {
            val allowStations = userStationDao.getAvailableStation(validateUser, StationTypeConstants.TYPE_STATION_HYDRO, module)
            val allowedStations = CommonReadUtil.getAllowedStations(allowStations)
            if (StationTypeConstants.FORBIDEN == allowedStations)
              Json.toJson(Seq.empty[HydroStation]).toString()
            else if (StationTypeConstants.ALL == allowedStations) {
              val ids = Some(hydrologicalStationIds.map(_.toDouble))
              // When withLinks is absent or false, the plain station records are returned without
              // their links.
              if (withLinks.isDefined && withLinks.get)
                Json.toJson(hydrologicalStationDao.getAllWithAllLinks(
                  ids
                )).toString
              else
                Json.toJson(hydrologicalStationDao.getAll(
                  ids
                )).toString()
            }
            else {
              // Intersects the requested ids with the allowed ids while keeping the requested
              // order. For example, requested [3, 5, 8] with allowed [5, 8, 9] gives Some([5.0,
              // 8.0]). With no overlap the result is Some(empty), not None.
              val allowStationsIds = allowStations.map(_.toInt)
              val filteredHydrologicalStationIds = Some(hydrologicalStationIds.filter {
                id => allowStationsIds.contains(id)
              }.map(_.toDouble))

              if (withLinks.isDefined && withLinks.get)
                Json.toJson(hydrologicalStationDao.getAllWithAllLinks(
                  filteredHydrologicalStationIds
                )).toString
              else
                Json.toJson(hydrologicalStationDao.getAll(
                  filteredHydrologicalStationIds
                )).toString()
            }
          }
          else
            Json.toJson(Seq.empty[HydroStation]).toString()
      }
    )
  }

  /**
   * Loads one station with its links and records a statistic for the view. A missing station
   * answers with a 404 error object.
   */
  def get(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Double, String, String)](codeWithPlateformRead).fold(
      error => {
        logUtil.error("Can't get hydrological station:\n" + JsError.toJson(error).toString())
        Json
          .obj("error" -> 400)
          .toString()

      },
      idUserAndPlatform => {
        // The Double id is truncated to Int, so 14.7 looks up station 14.
        hydrologicalStationDao.getWithLinks(idUserAndPlatform._1.toInt) match {
          case Some(hydroStation) =>
            // Builds the statistic label. Code H1 with name River gives "H1 - River", a missing
            // name gives "H1", and both missing give an empty string.
            val code = hydroStation.code.getOrElse("")
            val name = hydroStation.name.map(str => " - " + str).getOrElse("")
            // The statistic is recorded only when the station exists. It carries the body's user
            // (field 2) and platform (field 3).
            statUtil.createStat(idUserAndPlatform._2,
              StatisticEventTypeConstants.STATION,
              StatisticModuleConstants.HYDROMETRY, idUserAndPlatform._3,
              Some(code + name))
            Json.toJson(hydroStation).toString()
          case None =>
            Json
              .obj("error" -> 404)
              .toString()
        }
      }
    )
  }

  /**
   * Inserts the station as the user passed in the method parameter, not a user from the body. On
   * success it grants that user rights on the new id and replies with the insert result and the
   * id.
   */
  def createHydrologicalStation(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[HydroStationWithLinks].fold(
      error => ErrorUtil.getJsonError(logUtil, s"Can't validate hydrologicalStation object from json input : $error"),
      hydrologicalStationInput =>
        hydrologicalStationDao.insert(hydrologicalStationInput, user) match {
          case None =>
            // The DAO returns None when insertion fails. In that case no rights are granted.
            ErrorUtil.getJsonError(logUtil, s"Error during hydrologicalStation database insertion")
          case Some((result, id)) =>
            userStationDao.addUserRightsCreation(Option(user), id, StationTypeConstants.TYPE_STATION_HYDRO)
            Json.obj(
              "update" -> 0,
              "insert" -> result,
              "delete" -> 0,
              "id" -> id
            ).toString()
        }
    )
  }

  /**
   * The update count comes straight from the DAO; insert and delete are always 0. The editing user
   * is the method parameter.
   */
  def updateHydrologicalStation(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[HydroStationWithLinks].fold(
      error => ErrorUtil.getJsonError(logUtil, s"Can't validate hydrologicalStation object from json input : $error"),
      hydrologicalStationInput => Json.obj(
        "update" -> hydrologicalStationDao.update(hydrologicalStationInput, user),
        "insert" -> 0,
        "delete" -> 0
      ).toString()
    )
  }

  /**
   * Yields (user, links). The links object is decoded with the implicit Reads for
   * HydroStationLinks.
   */
  val linksRead: Reads[(String, HydroStationLinks)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "links").read[HydroStationLinks]
    ).tupled

  /**
   * Unlike updateHydrologicalStation, this passes the user read from the body, not the method
   * parameter, to the DAO.
   */
  def updateHydroStationLinks(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, HydroStationLinks)](linksRead).fold(
      error => ErrorUtil.getJsonError(logUtil, s"Can't validate hydrologicalStation object from json input : $error"),
      userAndHydroLinks => Json.obj(
        "update" -> hydrologicalStationDao.updateLinks(userAndHydroLinks._2, userAndHydroLinks._1),
        "insert" -> 0,
        "delete" -> 0
      ).toString()
    )
  }

  /**
   * Reads only an id and replies with the number of rows the DAO reports deleted.
   */
  def deleteHydrologicalStation(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Int](CommonReadUtil.idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, s"Can't get id from json input : $error"),
      idStation => Json.obj(
        "update" -> 0,
        "insert" -> 0,
        "delete" -> hydrologicalStationDao.delete(idStation)
      ).toString()
    )
  }

  /**
   * The watershed code is read as a Double. Each matching station is mapped to StationOutput
   * before serialisation.
   */
  def getHydrologicalStationsByWaterShed(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[Double](CommonReadUtil.idReadsDouble) match {
      case JsSuccess(waterShedCode, _) =>
        val hydroList = hydrologicalStationDao.getByWaterShed(waterShedCode)
        val stationList = hydroList.map(h => StationOutput.toStationOutput(h))
        Json.toJson(stationList).toString()
      // This branch logs the validation error and then answers with a 400 error object.
      case JsError(e) => logUtil.error("Error validate Json to get hydrological stations by watershed code :\n" + JsError.toJson(e).toString())
        Json.obj("error" -> 400).toString()
    }
  }

  /**
   * Uses the watermass link DAO, not the station DAO, and maps each link row to
   * StationWatermassOutput.
   */
  def getHydrologicalStationsByWatermass(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[String](WatermassHydrologicalLink.watermassCode) match {
      case JsSuccess(watermassCode, _) =>
        val hydroList = watermassHydrologicalLinkDao.getByWatermass(watermassCode)
        val stationList = hydroList.map(h => StationWatermassOutput.toStationWatermassOutput(h))
        Json.toJson(stationList).toString()
      case JsError(e) => logUtil.error(
        "Error validate Json to get hydrological stations by watermass code :\n" + JsError.toJson(e).toString()
      )
        Json.obj("error" -> 400).toString()
    }
  }

  /**
   * The contact Reads yields a three-field tuple, passed to the DAO in the same order. The reply
   * has no delete key.
   */
  def updateContact(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(HydroStation.hydrologicalStationContactReads).fold(
      error => {
        logUtil.error(s"Error validate Json to get Hydrological station id :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      contactInput => {
        Json.obj(
          "update" -> hydrologicalStationDao.updateContact(contactInput._1, contactInput._2, contactInput._3),
          "insert" -> 0
        ).toString()
      }
    )

  /**
   * Passes the String and the four Doubles from the localisation tuple to the DAO in the order
   * they were read.
   */
  def updateLocalisation(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[(String, Double, Double, Double, Double)](HydroStation.hydrologicalStationLocalisationReads).fold(
      error => {
        logUtil.error(s"Error validate Json to get Hydrological station id and localisation :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      localisationInput => {
        Json.obj(
          "update" -> hydrologicalStationDao.updateLocalisation(
            localisationInput._1, localisationInput._2,
            localisationInput._3, localisationInput._4, localisationInput._5),
          "insert" -> 0
        ).toString()
      }
    )

  /**
   * Ignores the message and returns every data type known for hydro stations.
   */
  def getHydrologicalStationDataTypes(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
      Json.toJson(hydrologicalStationDao.getHydrologicalStationDataTypes).toString
  }

  /**
   * Always returns contributor links for the fixed HYDROMETRY station kind, whatever the message
   * holds.
   */
  def getAllContributorLinks(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Json.toJson(stationContributorDao.getAll("HYDROMETRY")).toString
  }

  /**
   * Ignores the message and returns the latest observation of every station from the DAO.
   */
  def getAllLastObservations(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Json.toJson(hydrologicalStationDao.getAllLastObservations).toString
  }

  /**
   * Reads the station id with CommonReadUtil.idReads. A bad body gives a 400 built by jsonError,
   * which is not logged here.
   */
  def getObservationsByStation(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[Int](CommonReadUtil.idReads).fold(
      errors => jsonError(s"Error while reading hydro id : ${errors.toString()}", 400),
      id => Json.toJson(hydrologicalStationDao.getObservationsByStation(id)).toString()
    )
  }

  /**
   * The filter is decoded with the implicit Reads for TideGaugeFilter. The error text mentions a
   * hydro id, but the whole filter is what failed to read.
   */
  def getTideGaugeDataByStation(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[TideGaugeFilter].fold(
      errors => jsonError(s"Error while reading hydro id : ${errors.toString()}", 400),
      criterias => Json.toJson(tideGaugeDao.getDatasByTideGauge(criterias)).toString()
    )
  }

  /**
   * The creating user is the method parameter. The reply carries only an insert key.
   */
  def createObservation(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[HydrologicalObservationInput](hydrologicalStationObservationReads).fold(
      error => {
        logUtil.error(s"Error validate Json to create Hydrological observation :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      observation => {
        Json.obj("insert" -> hydrologicalStationDao.createObservation(user, observation)).toString()
      }
    )
  }

  /**
   * The editing user is the method parameter. The reply carries only an update key.
   */
  def updateObservation(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[HydrologicalObservationInput](hydrologicalStationObservationReads).fold(
      error => {
        logUtil.error(s"Error validate Json to update Hydrological observation :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      observation => {
        Json.obj("update" -> hydrologicalStationDao.updateObservation(user, observation)).toString()
      }
    )
  }

  /**
   * Deletion passes only the observation, with no user. The reply carries only a delete key.
   */
  def deleteObservation(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[HydrologicalObservationInput](hydrologicalStationObservationReads).fold(
      error => {
        logUtil.error(s"Error validate Json to delete Hydrological observation :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      observation => {
        Json.obj("delete" -> hydrologicalStationDao.deleteObservation(observation)).toString()
      }
    )
  }

  /**
   * Reads the code with CommonReadUtil.idReads rather than with hydrometerReadBookmarkStats
   * declared above.
   */
  def getBookmarkStats(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[Int](CommonReadUtil.idReads).fold(
      errors => jsonError(s"Error while reading hydro code : ${errors.toString()}", 400),
      code => Json.toJson(chronicHydroSpecificDao.getBookmarkStats(code)).toString
    )
  }

  /**
   * Reads a row by column position: column 1 as a DateTime and column 2 as a Double. The select
   * below must keep that column order.
   */
  val measureParser: RowParser[DateTime ~ Double] = SqlParser.get[DateTime](1) ~ SqlParser.get[Double](2)

  /**
   * Rebuilds, for every station having non-null measures of the given type, a series under type id
   * -2 whose values are the rises between successive measures. It replies with the total number of
   * inserted rows.
   */
  def dataTypeRecalculateVolumes(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    import anorm.SqlParser._
    import anorm._

    // idAndUserReads yields (user, typeId). This user shadows the method parameter and is the one
    // written into loginmaj.
    message.validate[(String, Int)](CommonReadUtil.idAndUserReads).fold(
      errors => jsonError(s"Error validate Json to get typeid to recalculate :\n${JsError.toJson(errors).toString()}", 400),
      userAndId => {
        val user: String = userAndId._1
        val typeId: Int = userAndId._2

        // An unknown type id throws an exception out of this method instead of returning a JSON
        // error.
        val dt: DataType = dataTypeDao.getHydroDataTypes.find(_.id == typeId).getOrElse(throw new Exception("Datatype not found !"))
        // The jump threshold is razThreshold when it is set and non-zero; None or 0.0 both fall
        // back to 10000.
        val vSeuil: Double = dt.razThreshold.filter(_ != 0.0).getOrElse(10000)
        // All stations are processed in one transaction, so an exception for any station rolls
        // back every delete and insert made so far.
        val updates : Int = database.withTransaction { implicit c =>

          // Only stations with at least one non-null value for this type are listed, so each
          // station's measure list below is non-empty.
          val hydroIds: List[Long] =
            SQL"""select distinct codestation from chroniques_hydro where typeid=$typeId and valeurmesure is not null""".as(scalar[Long].*)

          hydroIds.map { hydroId =>
            // Rows come ordered by date, so the fold below compares each measure with its
            // chronological predecessor.
            val indexes: List[DateTime ~ Double] =
              SQL"""select datemesure, valeurmesure from chroniques_hydro where codestation = $hydroId and typeid = $typeId and valeurmesure is not null order by datemesure"""
              .as(measureParser.*)

            // The first and last dates bound the delete of existing -2 rows. Rerunning the
            // recalculation replaces that span instead of adding duplicates.
            val start = indexes.head._1.toDate
            val end = indexes.last._1.toDate

            SQL"delete from chroniques_hydro where codestation = $hydroId and typeid = -2 and datemesure >= $start and datemesure <= $end".executeUpdate()

            val pointName = "Point " + dt.name.getOrElse("Veuillez mettre un nom au type de données")

            // Reuses the station's existing -2 point. Otherwise it inserts one numbered
            // max(codepoint)+1, or 1 when the station has no points, and uses that same number as
            // the identifiant.
            val codepoint: Int = SQL"""select codepoint from stations_hydro_points where codestation = $hydroId and typeid = -2 limit 1"""
              .as(scalar[Int].singleOpt)
              .getOrElse(
                SQL"""insert into stations_hydro_points (codestation, codepoint, typeid, identifiant, nom, typepoint) values (
                             $hydroId,
                             coalesce((select max(codepoint) from stations_hydro_points where codestation = $hydroId), 0)+1,
                             -2,
                             coalesce((select max(codepoint) from stations_hydro_points where codestation = $hydroId), 0)+1,
                             $pointName,
                             1
                             ) returning codepoint""".as(scalar[Int].single))

            // the volume is the rise of the index since the previous measure, 0 when it drops or exceeds the threshold
            indexes.foldLeft(Option.empty[Double]) { case (previousIndex, currentDate ~ currentIndex) =>

              // For indexes 100, 130, 120 and 20130 with threshold 10000 the volumes are 0 (first
              // value), 30, 0 (a drop) and 0 (the rise of 20010 is at or above the threshold).
              val calculated: Double = previousIndex match {
                case None => 0.0
                case Some(previous) =>
                  if (previous < currentIndex) {
                    if (currentIndex - previous < vSeuil) {
                      currentIndex - previous
                    } else 0.0
                  } else {
                    0.0
                  }
              }

              // Inserts one -2 row for every source measure, with the same date. Both the creation
              // and update dates are set to the current time.
              SQL"""INSERT INTO chroniques_hydro (codestation,typeid,datemesure,valeurmesure,datecreation,datemaj,loginmaj, codepoint)
                            VALUES (
                             $hydroId,
                             -2,
                             ${currentDate.toDate},
                             $calculated,
                             ${new DateTime().toDate},
                             ${new DateTime().toDate},
                             $user,
                             $codepoint
                            )""".executeUpdate()

              // The raw index is carried forward even when its volume was zeroed, so after a drop
              // the next rise is measured from the lower value.
              Some(currentIndex)
            }
            // Each station contributes one inserted row per measure, and these counts are summed
            // into the update total.
            indexes.length
          }.sum
        }
        Json.obj("update" -> updates).toString
      }
    )

  }
}
