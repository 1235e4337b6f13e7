/*
 * Builds the RPC routing table for hydrological stations by tying controller methods to routing
 * keys. Six injected dependencies (the station, chart options, threshold, IAEau and network
 * controllers plus the Play Configuration) feed a single override, initRPC3, required by RPC3.
 * That method returns the configuration, the HYDROLOGICAL_STATION_RPC name and the shared
 * RPC_EXCHANGE, followed by one tuple per operation. Each tuple pairs a handler with its
 * HydrologicalRouting key, an optional JSON Reads and optional AquaparcOptions metadata; the
 * handler takes a JsValue, a Map[String, Any] and two strings, and returns a String. The class
 * keeps no state beyond the injected instances, and because initRPC3 is a def, each call builds a
 * new tuple and sequence.
 */
package station

import javax.inject.{Inject, Singleton}

import fr.belrabex.daeau.hydrometry.chartOptions.HydrometerChartOptions
import fr.belrabex.daeau.hydrometry.model.HydroStation
import fr.belrabex.rabbitmq.api.application.utils.SwaggerUtil.SwaggerResponse
import fr.belrabex.rabbitmq.api.constant.HydrologicalRouting
import fr.belrabex.rabbitmq.api.{AquaparcOptions, RPC3, RoutingStore}
import fr.belrabex.utils.CommonReadUtil
import network.NetworkController
import play.api.Configuration
import play.api.libs.json.{JsValue, Reads}

/**
 * With javax.inject Singleton scope, the injector creates one instance holding these controller
 * references. The whole constructor parameter list is marked implicit, so all six dependencies,
 * not only the first, are also in implicit scope inside the class body.
 */
@Singleton
class HydroStationModule @Inject()(implicit hydrologicalStationController: HydrologicalStationController,
                                   hydrometerChartOptionsController: HydrometerChartOptionsController, thresholdController: ThresholdController,
                                   iaEauController: IAEauController, networkController: NetworkController, configuration: Configuration) extends RPC3 {
  /**
   * Inside each tuple, position fixes meaning: handler, routing key, reader, options. Readers are
   * shared across entries. Create and update both use HydroStationWithLinks.format, and
   * deleteModel, updateModel, createModel and launchModel share modelReads. Several id lookups
   * share CommonReadUtil.idReads. Four entries (all thresholds, data types, contributor links,
   * network links) pass None as reader. Only getAll, get and getHydrologicalThreshold carry
   * AquaparcOptions, with a category, a French summary and a SwaggerResponse type;
   * getHydrologicalThreshold has no description. A new operation is a new tuple with its own
   * routing key, a reader for its payload or None, and optional options.
   */
  override def initRPC3(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Reads[_]], Option[AquaparcOptions])]) = (configuration, HydrologicalRouting.HYDROLOGICAL_STATION_RPC, RoutingStore.RPC_EXCHANGE,
    Seq(
      (hydrologicalStationController.getAll,
        HydrologicalRouting.HYDROLOGICAL_STATION_ALL_READ,
        Some(hydrologicalStationController.hydrometerParamsUserReads),
        Some(AquaparcOptions(category = Some("Stations"), summary = Some("Récupère les stations hydro"),
          description = Some("Permet de récupérer la liste des stations hydro. Un autre appel permet d'avoir des infos plus détaillées sur une station hydro précise."),
          responseType = Some(new SwaggerResponse[Seq[fr.belrabex.daeau.hydrometry.domain.HydroListSpecific]])))
      ),
      (hydrologicalStationController.getAllHydrologicalStationWithGeoOutput, HydrologicalRouting.HYDROLOGICAL_STATION_GEO_OUTPUT,
        Some(hydrologicalStationController.userReadsWithModule), None),
      (hydrologicalStationController.getHydrologicalStationByIds, HydrologicalRouting.HYDROLOGICAL_STATION_BY_IDS_READ,
        Some(hydrologicalStationController.hydrologicalStationIdsReads), None),
      (hydrologicalStationController.getAllWithLinks, HydrologicalRouting.HYDROLOGICAL_STATION_ALL_READ_LINKS,
        Some(CommonReadUtil.userReads), None),
      (hydrologicalStationController.get, HydrologicalRouting.HYDROLOGICAL_STATION_READ,
        Some(hydrologicalStationController.codeWithPlateformRead),
        Some(AquaparcOptions(category = Some("Stations"), summary = Some("Récupère une station hydro"),
          description = Some("Permet de récupérer la description complète d'une station hydro (Ecran description sur l'application)"),
          responseType = Some(new SwaggerResponse[fr.belrabex.daeau.hydrometry.domain.HydroStationWithLinks]))
    )),
      (hydrologicalStationController.createHydrologicalStation, HydrologicalRouting.HYDROLOGICAL_STATION_CREATE,
        Some(fr.belrabex.daeau.hydrometry.domain.HydroStationWithLinks.format), None),
      (hydrologicalStationController.updateHydrologicalStation, HydrologicalRouting.HYDROLOGICAL_STATION_UPDATE,
        Some(fr.belrabex.daeau.hydrometry.domain.HydroStationWithLinks.format), None),
      (hydrologicalStationController.updateHydroStationLinks, HydrologicalRouting.HYDROLOGICAL_STATION_LINKS_UPDATE,
        Some(hydrologicalStationController.linksRead), None),
      (hydrologicalStationController.deleteHydrologicalStation, HydrologicalRouting.HYDROLOGICAL_STATION_DELETE,
        Some(HydroStation.idRead), None),
      (hydrologicalStationController.updateContact, HydrologicalRouting.HYDROLOGICAL_STATION_CONTACT_UPDATE,
        Some(HydroStation.hydrologicalStationContactReads), None),
      (hydrologicalStationController.updateLocalisation, HydrologicalRouting.HYDROLOGICAL_STATION_LOCALISATION_UPDATE,
        Some(HydroStation.hydrologicalStationLocalisationReads), None),
      (hydrologicalStationController.getHydrologicalStationsByWaterShed, HydrologicalRouting.HYDROLOGICAL_STATION_WATERSHED_READ,
        Some(HydroStation.waterShedCodeRead), None),
      (hydrologicalStationController.getHydrologicalStationsByWatermass, HydrologicalRouting.HYDROLOGICAL_STATION_BY_WATERMASS_READ,
        Some(WatermassHydrologicalLink.watermassCode), None),
      (thresholdController.getHydrologicalThreshold, HydrologicalRouting.HYDROLOGICAL_STATION_THRESHOLD_READ,
        Some(CommonReadUtil.idReads),
        Some(AquaparcOptions(category = Some("Seuils"), summary = Some("Récupère les seuils d'une station hydro"),
          responseType = Some(new SwaggerResponse[Seq[fr.belrabex.daeau.station.threshold.StationThreshold]])))
      ),
      (thresholdController.getHydrologicalThresholds, HydrologicalRouting.HYDROLOGICAL_STATION_THRESHOLD_ALL_READ,
        None, None),
      (thresholdController.updateHydrologicalThresholds, HydrologicalRouting.HYDROLOGICAL_STATION_THRESHOLD_UPDATE,
        Some(thresholdController.thresholdInputRead), None),
      (thresholdController.updateDataTypeHydrologicalThresholds, HydrologicalRouting.HYDROLOGICAL_STATION_THRESHOLD_DATATYPE_UPDATE,
        Some(thresholdController.thresholdDataTypeInputRead), None),
      (hydrologicalStationController.getHydrologicalStationDataTypes, HydrologicalRouting.HYDROLOGICAL_STATION_DATA_TYPES_ALL_READ,
        None, None),
      (hydrologicalStationController.getAllContributorLinks, HydrologicalRouting.HYDROLOGICAL_CONTRIBUTOR_ALL_READ,
        None, None),
      (hydrologicalStationController.getBookmarkStats, HydrologicalRouting.HYDROLOGICAL_BOOKMARK_STATS,
        Some(CommonReadUtil.idReads), None),
      (hydrometerChartOptionsController.getHydrometerChartOptions , HydrologicalRouting.HYDROLOGICAL_OPTIONS_READ,
        Some(HydrometerChartOptions.hydrometerChartOptionsRead), None),
      (hydrometerChartOptionsController.updateHydrometerChartOptions, HydrologicalRouting.HYDROLOGICAL_OPTIONS_UPDATE,
        Some(hydrometerChartOptionsController.chartOptionsInputRead), None),
      (iaEauController.getModels, HydrologicalRouting.HYDRO_MODEL_READ,
        Some(CommonReadUtil.idReads), None),
      (iaEauController.setModels, HydrologicalRouting.HYDRO_MODEL_SET,
        Some(iaEauController.setReads), None),
      (iaEauController.deleteModel, HydrologicalRouting.HYDRO_MODEL_DELETE,
        Some(iaEauController.modelReads), None),
      (iaEauController.updateModel, HydrologicalRouting.HYDRO_MODEL_UPDATE,
        Some(iaEauController.modelReads), None),
      (iaEauController.createModel, HydrologicalRouting.HYDRO_MODEL_INSERT,
        Some(iaEauController.modelReads), None),
      (iaEauController.launchModel, HydrologicalRouting.HYDRO_MODEL_LAUNCH,
        Some(iaEauController.modelReads), None),
      (iaEauController.getCalculatedMeasures, HydrologicalRouting.HYDRO_MODEL_MEASURES_READ,
        Some(CommonReadUtil.idReads), None),
      (iaEauController.getModelResultDates, HydrologicalRouting.HYDRO_MODEL_RESULTS_DATES,
        Some(iaEauController.resultDatesRead), None),
      (iaEauController.getPredMeasuresStats, HydrologicalRouting.HYDRO_PRED_STATS_READ,
        Some(CommonReadUtil.idReads), None),
      (iaEauController.getPredMeasuresWithHorizon, HydrologicalRouting.HYDRO_PRED_MEASURES_WITHHORIZON_READ,
        Some(iaEauController.predWithHorizonRead), None),
      (networkController.getLinks, HydrologicalRouting.HYDROLOGICAL_NETWORK_LINK_ALL_READ,
        None, None),
      (hydrologicalStationController.dataTypeRecalculateVolumes, HydrologicalRouting.HYDRO_DATATYPE_RECALCULATE_VOLUMES,
        Some(CommonReadUtil.idAndUserReads), None)
    ))
}
