/*
 * Maps hydrological event operations from the injected event controller onto message routing keys
 * for RPC dispatch. The handler table goes to the RPC3 parent through initRPC3, which returns it
 * together with the configuration, the service name and the exchange name. Each entry pairs a
 * controller method with a routing key, an optional JSON reader for incoming payloads and optional
 * documentation metadata.
 */
package events

import javax.inject.{Inject, Singleton}

import station.HydrologicalStationController
import fr.belrabex.daeau.campaign.domain.input.CampaignInput.idAndUserRead
import fr.belrabex.daeau.hydrometry.domain.HydrologicalEvent
import fr.belrabex.rabbitmq.api.RoutingStore._
import fr.belrabex.rabbitmq.api.application.utils.SwaggerUtil.SwaggerResponse
import fr.belrabex.rabbitmq.api.constant.HydrologicalRouting._
import fr.belrabex.rabbitmq.api.{AquaparcOptions, RPC3}
import fr.belrabex.utils.CommonReadUtil.idReads
import fr.belrabex.utils.EventUtil.eventIdAndStationIdAndEmailRead
import play.api.Configuration
import play.api.libs.json.{JsValue, Reads}

/**
 * The injector creates one shared instance of this module, so the handler table is tied to a
 * single object.
 */
@Singleton
class HydroEventsModule @Inject()(implicit hydrologicalStationController: HydrologicalStationController,
                              hydrologicalEventController: HydrologicalEventController,
                              configuration: Configuration) extends RPC3 {

  /**
   * There are eight entries. Only the first has AquaparcOptions, which set a category, a summary
   * and a response type of Seq[HydrologicalEvent]. getAllEvents has no reader, and deleteEvent
   * parses its payload with the same reader as addEvent.
   */
  override def initRPC3(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Reads[_]], Option[AquaparcOptions])]) = {
    (configuration, HYDROLOGICAL_EVENT_RPC, RPC_EXCHANGE, Seq(
      (hydrologicalEventController.getEvents,
        HYDROLOGICAL_STATION_EVENT_ALL_READ,
        Some(idReads),
        Some(AquaparcOptions(
          category = Some("Evènements"),
          summary = Some("Récupère les évènements d'une station hydro"),
          responseType = Some(new SwaggerResponse[Seq[HydrologicalEvent]])
        ))
      ),
      (hydrologicalEventController.getAllEvents,
        HYDROLOGICAL_STATION_EVENTS_ALL_READ, None, None),
      (hydrologicalEventController.addEvent,
        HYDROLOGICAL_STATION_EVENT_CREATE, Some(HydrologicalEventInput.hydrologicalEventReads), None),
      (hydrologicalEventController.updateEvent,
        HYDROLOGICAL_STATION_EVENT_UPDATE, Some(HydrologicalEvent.hydrologicalEventUserReads), None),
      (hydrologicalEventController.deleteEvent,
        HYDROLOGICAL_STATION_EVENT_DELETE, Some(HydrologicalEventInput.hydrologicalEventReads), None),
      (hydrologicalEventController.getEvent,
        HYDROLOGICAL_STATION_EVENT_READ, Some(hydrologicalEventController.hydrologicalEventReads), None),
      (hydrologicalEventController.getEventsByCampaign,
        HYDROLOGICAL_STATION_EVENT_BY_CAMPAIGN_ALL_READ, Some(idAndUserRead), None),
      (hydrologicalEventController.sendByMail,
        HYDROLOGICAL_STATION_EVENT_SEND_BY_MAIL, Some(eventIdAndStationIdAndEmailRead), None)
    ))
  }
}
