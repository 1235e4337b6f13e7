/*
 * Supplies the RPC3 base, through initRPC3, with the configuration, the hydrological situation RPC
 * name, the RPC exchange and one handler tuple for each of five SituationController methods.
 */
package situation

import javax.inject.{Inject, Singleton}

import fr.belrabex.rabbitmq.api.constant.HydrologicalRouting
import fr.belrabex.rabbitmq.api.{AquaparcOptions, RPC3, RoutingStore}
import play.api.Configuration
import play.api.libs.json.{JsValue, Reads}

@Singleton
class HydroSituationModule @Inject()(implicit situationController: SituationController,
                                     configuration: Configuration) extends RPC3 {
  /**
   * Each tuple pairs a handler with its routing key and the Reads that the handler itself
   * validates with. The key figures and observation count handlers have None because they never
   * read the message, and no tuple sets options.
   */
  override def initRPC3(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Reads[_]], Option[AquaparcOptions])]) = (
    configuration,
    HydrologicalRouting.HYDROLOGICAL_SITUATION_RPC,
    RoutingStore.RPC_EXCHANGE,
    Seq(
      (situationController.getHydroSituation, HydrologicalRouting.HYDROLOGICAL_SITUATION_STATIONS,
        Some(situationController.situationRead), None),
      (situationController.getHydrometersSituation, HydrologicalRouting.HYDROLOGICAL_SITUATION_READ,
        Some(situationController.longIdsRead), None),
      (situationController.getKeyFigures, HydrologicalRouting.HYDROMETRY_KEYFIGURE_ALL_READ, None, None),
      (situationController.getCountObservations, HydrologicalRouting.HYDROLOGICAL_OBSERVATORY_ALL_READ, None, None),
      (situationController.getHydroDaySituation, HydrologicalRouting.HYDROLOGICAL_SITUATION_DAYS,
        Some(situationController.situationDaysRead), None)
    )
    )
}
