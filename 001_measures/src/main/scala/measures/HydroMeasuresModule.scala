/*
 * Builds the handler table for the hydrological measures RPC endpoint. It binds controller methods
 * for hydro stations, hydro chronic measures and observatory follow-up to routing-key constants
 * from the hydrological routing imports. The hydrological station, observatory follow and hydro
 * chronic controllers are the only injected collaborators, and their methods are the only handlers
 * listed. Each entry may name the JSON reader its handler expects. Some readers are taken from the
 * controllers, and others, such as idReads, idsRead and the tide-gauge format, come from wildcard
 * imports. The table is returned through the initRPC3 override required by RPC3.
 */
package measures

import javax.inject.{Inject, Singleton}

import fr.belrabex.daeau.hydrometry.chronic.HydroChronicMeasure
import fr.belrabex.daeau.piezometry.model.measure.DataTypeStatistics
import fr.belrabex.rabbitmq.api.{AquaparcOptions, RPC3}
import fr.belrabex.rabbitmq.api.application.utils.SwaggerUtil.{SwaggerReads, SwaggerResponse}
import fr.belrabex.rabbitmq.api.constant.HydrologicalRouting._
import fr.belrabex.rabbitmq.api.RoutingStore._
import fr.belrabex.utils.CommonReadUtil._
import measures.observatoryFollow.ObservatoryFollowController
import play.api.Configuration
import play.api.libs.json.{JsValue, Reads}
import station.HydrologicalStationController
import tidegauge.TideGaugeFilter._

/**
 * Guice builds a single instance per injector, so this handler table is set up once. Because the
 * parameter list is implicit, the injected values are implicit inside the class.
 */
@Singleton
class HydroMeasuresModule @Inject()(implicit
                                    hydrologicalStationController: HydrologicalStationController,
                                    observatoryFollowController: ObservatoryFollowController,
                                    hydroChronicController: HydroChronicController,
                                    configuration: Configuration)
  extends RPC3 {

  /**
   * The returned tuple holds the configuration, the HYDROLOGICAL_MEASURES_RPC name, RPC_EXCHANGE
   * and the handler list, in that order. The trailing underscore turns each controller method into
   * a function value, so every handler must take (JsValue, Map[String, Any], String, String) and
   * return String, or this will not compile. In each entry the Reads slot is None where no reader
   * is given, as for getAllLastObservations. Only the chronic measures and measure statistics
   * entries carry AquaparcOptions: a Swagger summary, description, notes and response type. For
   * chronic measures, the reader is derived from the annotated HydroMeasuresInput case class.
   */
  override def initRPC3(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Reads[_]], Option[AquaparcOptions])]) = (
    configuration,
    HYDROLOGICAL_MEASURES_RPC, RPC_EXCHANGE,
    Seq(
      // Hydro stations
      (hydrologicalStationController.getAllLastObservations _, HYDROLOGICAL_STATION_LAST_OBSERVATIONS_ALL_READ, None, None),
      (hydrologicalStationController.getObservationsByStation _, HYDROLOGICAL_STATION_OBSERVATIONS_READ,
        Some(idReads), None),
      (hydrologicalStationController.createObservation _, HYDROLOGICAL_STATION_OBSERVATION_CREATE,
        Some(hydrologicalStationController.hydrologicalStationObservationReads), None),
      (hydrologicalStationController.updateObservation _, HYDROLOGICAL_STATION_OBSERVATION_UPDATE,
        Some(hydrologicalStationController.hydrologicalStationObservationReads), None),
      (hydrologicalStationController.deleteObservation _, HYDROLOGICAL_STATION_OBSERVATION_DELETE,
        Some(hydrologicalStationController.hydrologicalStationObservationReads), None),
      (hydrologicalStationController.getTideGaugeDataByStation _, HYDROLOGICAL_STATION_TIDEGAUGE_READ,
        Some(format), None),
      // Hydro chronics measures
      (hydroChronicController.getMeasures _, HYDROLOGICAL_CHRONIC_MEASURES,
        Some(SwaggerReads.fromAnnotatedCaseClass[HydroMeasuresInput]()),
        Some(AquaparcOptions(
          summary = Some("Mesures"),
          description = Some("Récupère Les mesures d'une station hydro"),
          notes = Some("Il y a plein de paramètres permettant de filtrer / calculer les données souhaitées."),
          responseType = Some(new SwaggerResponse[Seq[HydroChronicMeasure]])
        ))
      ),
      (hydroChronicController.getHydrometersMeasures _, HYDROLOGICAL_STATIONS_CHRONIC_MEASURES,
      Some(HydrosMeasuresInput.format), None),
      (hydroChronicController.getMeasuresStats _, HYDROLOGICAL_CHRONIC_STATS, Some(idReads),
      Some(AquaparcOptions(
        summary = Some("Mesures"),
        description = Some("Récupère les statistiques des mesures d'une station hydro"),
        notes = Some("Ces statistiques permettent de savoir quelles sont les types de mesures disponibles, ainsi que leurs ids."),
        responseType = Some(new SwaggerResponse[Seq[DataTypeStatistics]])
      ))
      ),
      (hydroChronicController.getLastMeasures _, HYDROLOGICAL_CHRONIC_LAST_MEASURES,
        Some(hydroChronicController.hydroLastMeasuresRead), None),
      (hydroChronicController.getSituationLastMeasures _, HYDROLOGICAL_SITUATION_LAST_MEASURES,
        Some(idsRead), None),
      (hydroChronicController.addOrUpdateMeasures _, HYDROLOGICAL_CHRONIC_MEASURES_CREATE_OR_UPDATE,
        Some(hydroChronicController.hydrologicalStationMeasureReads), None),
      (hydroChronicController.purgeHydrometerAllMeasures _, HYDROLOGICAL_PURGE_MEASURES,
        Some(hydroChronicController.hydrologicalStationMeasureReads), None),
      (hydroChronicController.deleteHydrometerAllMeasures _, HYDROLOGICAL_DELETE_MEASURES,
        Some(hydroChronicController.hydrologicalStationMeasureReads), None),
      (hydroChronicController.resetHydrometerAllMeasures _, HYDROLOGICAL_RESET_MEASURES,
        Some(hydroChronicController.hydrologicalStationMeasureReads), None),
      // Observatory Follow
      (observatoryFollowController.observatoryFollow _, HYDROLOGICAL_OBSERVATORY_FOLLOW,
        Some(observatoryFollowController.idsUserRead), None),
      // Others
      (hydroChronicController.getCheckDataType _, HYDROLOGICAL_CHECK_DATATYPE,
        Some(hydroChronicController.hydrologicalCheckDataType), None),
      (hydroChronicController.getHydroLinkedMeasures _, HYDROLOGICAL_LINKED_MEASURES_READ,
        Some(hydroChronicController.hydroIdOccurenceRead), None)
    )
  )

}
