/*
 * Builds the observatory-follow JSON for hydrometric stations. A request holding station ids, a
 * user and a module is validated, and the ids are narrowed to those the user may access. The
 * matching stations are loaded from stations_hydro. For every data type of the SIH project, the
 * current situation of each station is fetched. Each station then gets one text line per situation
 * that has an end date, colored gray when that date is older than the no-data delay and white
 * otherwise. Unreadable input yields a 400 JSON error string instead.
 */
package measures.observatoryFollow

import javax.inject.Inject

import anorm._
import fr.belrabex.constants.StationTypeConstants
import fr.belrabex.daeau.administration.itf.SieauParametersDao
import fr.belrabex.daeau.station.itf.{DataTypeDao, StationThresholdDao}
import fr.belrabex.daeau.user.itf.UserStationDao
import fr.belrabex.rabbitmq.util.ErrorUtil.jsonError
import fr.belrabex.rabbitmq.util.LogUtil
import fr.belrabex.daeau.station.model.DataType
import fr.belrabex.utils.CommonReadUtil._
import fr.belrabex.utils.{MathUtil, StationTypeUtil}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.functional.syntax._
import play.api.libs.json._
import situation.SituationDao

class ObservatoryFollowController @Inject()(implicit database: Database, logUtil: LogUtil,
                                            stationThresholdDao: StationThresholdDao, userStationDao: UserStationDao,
                                            situationDao: SituationDao, sieauParametersDao: SieauParametersDao, dataTypeDao: DataTypeDao) {
  /**
   * All three keys are required; a missing or mistyped key makes validation fail.
   */
  val idsUserRead: Reads[(Seq[Int], String, String)] = (
      (JsPath \ "ids").read[Seq[Int]] ~
      (JsPath \ "user").read[String] ~
      (JsPath \ "module").read[String]
    ).tupled

  val hardTypes: Seq[DataType] = Seq(
    DataType(4, Some("Hauteur"), None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None),
    DataType(5, Some("Débit"), None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None),
    DataType(6, Some("Vitess"), None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None)
  )

  /**
    * Return the observatory follow
    *
    * @param message - json request of observatory follow
    *
    * @return json of the observatory follow
    */
  def observatoryFollow(message : JsValue, headers : Map[String, Any], module: String, user: String) : String = {
    // The fold returns either the error JSON or the serialized results, so the caller always gets
    // a String.
    message.validate[(Seq[Int], String, String)](idsUserRead).fold(
      error => jsonError("Error while reading stations ids : " + error.toString, 400),
      idsUser => {
        val types = dataTypeDao.getDataTypesByProject("SIH")
        val stations = getHydros(getAllowedHydroIds(idsUser._2, idsUser._1, idsUser._3))
        // The delay is in days and falls back to 35 when the parameter is not set.
        val noDataTimeLimit = sieauParametersDao.getInt("delaiAbsenceDonnees", "OBSERVATOIRE").getOrElse(35)
        // Each situation is tagged with its data type id, then grouped by station id so each
        // station can look up its own lines.
        val situations = types.flatMap(dt => situationDao.getHydroSituation(stations.map(_.id), new DateTime(), Nil, dt.id, Some(true))
            .map(s => (dt.id, s)))
          .groupBy(_._2.hydroId)

        val results = stations.map(p => {
          // Sorting by data type id gives each station's lines a stable order, e.g. id 4 before id
          // 5.
          val data = situations.getOrElse(p.id, Nil).sortBy(_._1).flatMap { case (dt, s) =>
            // A situation without an end date produces no line.
            s.endDate match {
              case None => None
              case Some(date) =>
                val startDate = s.startDate.map(_.toString("MM/YYYY")).getOrElse("")
                val endDate = s.endDate.map(_.toString("dd/MM/YYYY")).getOrElse("")
                // Every tagged id came from types, so this lookup only fails if that list holds no
                // matching id.
                val dtObj = types.find(_.id == dt).getOrElse(throw new Exception("Unknown datatype : " + dt))
                val dtName = dtObj.name.getOrElse("")
                val dtUnit = dtObj.unit.getOrElse("")
                // The value is rounded to two decimals, or shown as the text null when absent.
                val dataText = s"$dtName : $startDate - $endDate (${s.value.map(MathUtil.roundAt2).getOrElse("null")} $dtUnit)"
                // With a 35-day delay, an end date 40 days ago gives gray and one 10 days ago
                // gives white.
                if (date.getMillis < new DateTime().minusDays(noDataTimeLimit).getMillis) {
                  Some(ObservatoryFollowData(dataText, "gray"))
                } else {
                  Some(ObservatoryFollowData(dataText, "white"))
                }
              }
          }

          ObservatoryFollowResult(p.id, p.code, p.name, p.city, StationTypeUtil.HYDROMETRY, p.x, p.y, p.projection, data)
        })
        Json.toJson(results).toString()
      }
    )
  }

  /** The ids among `ids` of the hydrometric stations that the user may see. */
  def getAllowedHydroIds(user: String, ids: Seq[Int], module: String): Seq[Int] = {
    // Invalid or other statuses from the allowed list decide among three outcomes below.
    val allowStations = userStationDao.getAvailableStation(user, StationTypeConstants.TYPE_STATION_HYDRO, module)
    val allowedStations = getAllowedStations(allowStations)
    // A forbidden status yields no stations, an all status keeps every requested id, and otherwise
    // the requested ids are kept in request order if they appear in the allowed list.
    if (StationTypeConstants.FORBIDEN == allowedStations) Nil
    else if (StationTypeConstants.ALL == allowedStations) ids
    else ids.filter(allowStations.map(_.toInt).contains)
  }

  /**
    * Get the hydro stations
    *
    * @param ids - ids of the stations
    *
    * @return sequence of hydro stations
    */
  def getHydros(ids: Seq[Int]) : Seq[ObservatoryFollowStation] = {
    database.withConnection { implicit c =>
      // Returning early avoids sending an empty in () list, which SQL rejects.
      if (ids.isEmpty) {
        Nil
      } else {
        // Anorm expands the ids sequence into one placeholder per id, and the casts give the
        // integer columns the parser reads.
        SQL"""
            select
                CAST(p.codestation AS INTEGER),
                p.codehydro,
                p.nom,
                gettownname(p.codecommune) commune,
                p.x,
                p.y,
                CAST(p.typeprojection AS INTEGER)
            from stations_hydro p
            where p.codestation in ($ids)
             """.as(ObservatoryFollowStation.parser.*)
      }
    }
  }
}
