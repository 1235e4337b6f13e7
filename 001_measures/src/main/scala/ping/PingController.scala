/*
 * Registers one ping handler on the RPC exchange; its reply names the running service from
 * configuration.
 */
package ping

import javax.inject.{Inject, Singleton}

import fr.belrabex.rabbitmq.api.{AquaparcOptions, RPC3, RoutingStore}
import fr.belrabex.rabbitmq.api.constant.HydrologicalRouting
import play.api.Configuration
import play.api.libs.json.{JsValue, Json, Reads}

/** Answers that the service is up, on a queue of its own. */
@Singleton
class PingController @Inject()(configuration: Configuration) extends RPC3 {

  def ping(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // sieau.service is read on every call, so a missing key makes the ping fail instead of
    // answering.
    Json.obj("status" -> "up", "service" -> configuration.get[String]("sieau.service")).toString

  /**
   * Queue hydro-ping-rpc, one handler bound to the ping routing key, with no input Reads and no
   * options.
   */
  override def initRPC3(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Reads[_]], Option[AquaparcOptions])]) =
    (configuration, "hydro-ping-rpc", RoutingStore.RPC_EXCHANGE, Seq((ping _, HydrologicalRouting.HYDROLOGICAL_PING, None, None)))
}
