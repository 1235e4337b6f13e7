/*
 * Registers the hydrometry modules (station, situation, measures, events, supervision) and the
 * ping and Swagger controllers with Guice. Each is bound as an eager singleton, so one instance is
 * built when the injector is created rather than on first injection.
 */
import com.google.inject.AbstractModule
import ping.PingController
import events.HydroEventsModule
import measures.HydroMeasuresModule
import situation.HydroSituationModule
import station.HydroStationModule
import supervision.SupervisionModule
import swagger.SwaggerController

/**
  * Module Injection with Guice
  */
class Module extends AbstractModule {

  /**
    * Binds the modules and controllers as eager singletons
    */
  override def configure() = {
    bind(classOf[HydroStationModule]).asEagerSingleton()
    bind(classOf[HydroSituationModule]).asEagerSingleton()
    bind(classOf[HydroMeasuresModule]).asEagerSingleton()
    bind(classOf[HydroEventsModule]).asEagerSingleton()
    bind(classOf[SupervisionModule]).asEagerSingleton()
    bind(classOf[PingController]).asEagerSingleton()
    bind(classOf[SwaggerController]).asEagerSingleton()
  }
}
