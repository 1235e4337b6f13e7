/*
 * Decodes a {"campaignId", "user"} body into a (campaign id, user login) pair.
 */
package fr.belrabex.daeau.campaign.domain.input

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

object CampaignInput {
  /** {"campaignId": Double, "user": String} */
  val idAndUserRead: Reads[(Double, String)] =
    ((JsPath \ "campaignId").read[Double] and (JsPath \ "user").read[String]).tupled
}
