/*
 * Lists every station-to-network link of the hydrometric stations as one JSON array.
 */
package network

import anorm.SqlParser.get
import anorm._
import javax.inject.Inject
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}

class NetworkController @Inject()(database: Database) {

  /** The network links of the hydrometric stations: [{idStation, idNetwork}]. */
  def getLinks(message: JsValue, headers: Map[String, Any], module: String, user: String): String = database.withConnection { implicit c =>
    // The ordering by station, then network, keeps the reply stable between calls.
    val links = SQL"select codestation, codereseau from stations_hydro_reseaux order by codestation, codereseau"
      .as((get[Int]("codestation") ~ get[Int]("codereseau")).*)
    // A row (12, 3) gives {"idStation":12,"idNetwork":3}; no link gives [].
    Json.toJson(links.map { case idStation ~ idNetwork => Json.obj("idStation" -> idStation, "idNetwork" -> idNetwork) }).toString
  }
}
