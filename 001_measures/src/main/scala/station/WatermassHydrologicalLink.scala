package station

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Writes, __}

/**
  * La relation entr une masse d'eau et une station hydrologique
  * @param stationCode le code de la station
  * @param watermassCode le code de la masse d'eau
  * @param watermassType le type de la masse d'eau
  */
case class WatermassHydrologicalLink(
  stationCode: Double,
  watermassCode: String,
  watermassType: Double
)


object WatermassHydrologicalLink {
  implicit val watermassHydrologicalLink: Writes[WatermassHydrologicalLink] = Jsonx.formatCaseClass[WatermassHydrologicalLink]
  val parser: RowParser[WatermassHydrologicalLink] = {
    // None of the columns is optional, so a NULL in any of them fails the row.
    get[Double]("codestation") ~
      get[String]("code_me") ~
      get[Double]("type") map {
      case stationCode ~ watermassCode ~ watermassType => WatermassHydrologicalLink(stationCode, watermassCode, watermassType)
    }
  }

  /**
   * Fails with a JsError when watermassCode is missing or not a string.
   */
  val watermassCode = (__ \ "watermassCode").read[String]
}
