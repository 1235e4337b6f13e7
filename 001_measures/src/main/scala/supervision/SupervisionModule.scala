/*
 * Registers one RPC handler that gathers the current status of six other RPC modules and of itself
 * into a JSON array. The modules are injected, so each is built before this one, and the array
 * follows the fixed order written in getStatus.
 */
package supervision

import javax.inject.{Inject, Singleton}

import events.HydroEventsModule
import fr.belrabex.rabbitmq.api.{AquaparcOptions, RPC3, RoutingStore}
import fr.belrabex.rabbitmq.api.constant.HydrologicalRouting
import measures.HydroMeasuresModule
import ping.PingController
import play.api.Configuration
import play.api.libs.json.{JsValue, Json, Reads}
import situation.HydroSituationModule
import station.HydroStationModule
import swagger.SwaggerController

/** Answers the RPC_Status of every RPC module of the service, this one included. */
@Singleton
class SupervisionModule @Inject()(configuration: Configuration, hydroStationModule: HydroStationModule,
                                  hydroSituationModule: HydroSituationModule, hydroMeasuresModule: HydroMeasuresModule,
                                  hydroEventsModule: HydroEventsModule, swaggerController: SwaggerController,
                                  pingController: PingController) extends RPC3 {

  def getStatus(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The order is station, situation, measures, events, swagger, ping, then this module; a module
    // left out of this list never appears in the reply.
    Json.toJson(Seq(hydroStationModule, hydroSituationModule, hydroMeasuresModule, hydroEventsModule,
      swaggerController, pingController, this).map(_.getCurrentStatus)).toString

  /**
   * Queue hydro-supervision-rpc, bound to the supervision routing key, with no input Reads or
   * options.
   */
  override def initRPC3(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Reads[_]], Option[AquaparcOptions])]) =
    (configuration, "hydro-supervision-rpc", RoutingStore.RPC_EXCHANGE,
      Seq((getStatus _, HydrologicalRouting.HYDROLOGICAL_SUPERVISION, None, None)))
}
