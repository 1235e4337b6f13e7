package fr.belrabex.utils

import fr.belrabex.constants.StationTypeConstants
import fr.belrabex.rabbitmq.api.application.utils.SwaggerUtil.{SwaggerPath, SwaggerReads}
import play.api.libs.functional.syntax._
import play.api.libs.json._

object CommonReadUtil {

  val idReads: SwaggerReads[Int] = SwaggerPath(JsPath \ "id").read[Int]("Id de la station", JsNumber(1))

  val idReadsDouble: Reads[Double] = (JsPath \ "id").read[Double]

  val userReads: Reads[String] = (JsPath \ "user").read[String]

  val idAndUserReads: Reads[(String, Int)] = ((JsPath \ "user").read[String] and (JsPath \ "id").read[Int]).tupled

  val idsRead: Reads[Seq[Int]] = (JsPath \ "ids").read[Seq[Int]]

  /** FORBIDEN when the user has no station, ALL when he has them all, else LIST (the Seq then holds the station ids). */
  def getAllowedStations(allowStations: Seq[String]): String =
    if (allowStations.isEmpty) StationTypeConstants.FORBIDEN
    else if (allowStations.contains(StationTypeConstants.ALL)) StationTypeConstants.ALL
    else "LIST"
}
