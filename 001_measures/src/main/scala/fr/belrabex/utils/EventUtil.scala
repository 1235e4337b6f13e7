/*
 * Reads an event id, a station id and a list of mail addresses from one JSON message.
 */
package fr.belrabex.utils

import play.api.libs.functional.syntax._
import play.api.libs.json._

object EventUtil {
  val eventIdAndStationIdAndEmailRead: Reads[(Double, Double, Seq[String])] = (
    (JsPath \ "idEvent").read[Double] and
      (JsPath \ "idInstallation").read[Double] and
      (JsPath \ "mail").read[Seq[String]]
    ).tupled
}
