/*
 * Builds an OpenAPI-style document over RPC from the routes listed in the incoming message. Each
 * consumer of the station, measures and events modules is matched to its route by queue name. Each
 * documented consumer yields one path object, and these are merged into "paths" next to the
 * registered schemas. initRPC3 registers getSwagger under the hydrological swagger routing key,
 * and the message is read with SwaggerRoute.format.
 */
package swagger

import javax.inject.Inject

import events.HydroEventsModule
import fr.belrabex.rabbitmq.api.application.utils.SwaggerUtil._
import fr.belrabex.rabbitmq.api.{AquaparcOptions, RPC3}
import fr.belrabex.rabbitmq.api.application.utils.SwaggerRoute
import fr.belrabex.rabbitmq.api.constant.HydrologicalRouting
import fr.belrabex.rabbitmq.util.ErrorUtil.jsonError
import fr.belrabex.rabbitmq.util.LogUtil
import measures.HydroMeasuresModule
import play.api.Configuration
import play.api.libs.json._
import station.HydroStationModule

class SwaggerController @Inject()(implicit logUtil: LogUtil, configuration: Configuration, hydroStationModule: HydroStationModule, hydroMeasuresModule: HydroMeasuresModule,
   hydroEventsModule: HydroEventsModule) extends RPC3{

  def getSwagger(message: JsValue, headers: Map[String, Any], module: String, user: String): String ={
    // A message that is not a list of routes is answered with a 400 JSON error instead of the
    // document.
    message.validate[Seq[SwaggerRoute]].fold(
      error => {
        jsonError("Error while reading swagger routes list : " + error.toString, 400)
      },
      routesList => {
        // Routes are indexed by their rabbit queue. If two routes share a queue, toMap keeps the
        // later one.
        val mapRoutes = routesList.map(r => r.rabbit -> r).toMap
        val consumers = hydroStationModule.getConsumers ++ hydroMeasuresModule.getConsumers ++ hydroEventsModule.getConsumers
        // Only consumers whose options carry a category are documented. The merge below is deep,
        // so routes that share a path keep each of their methods.
        val paths = consumers
          .filter { case (_, _, _, options) => options.isDefined && options.get.category.isDefined }
          .flatMap { case (_, rabbitQueue, reads, options) => {
            if(options.get.category.isDefined) {
              // A documented consumer with no matching route aborts the whole request instead of
              // being skipped.
              val route = mapRoutes.getOrElse(rabbitQueue, throw new Exception(s"La queue ${rabbitQueue} n'est pas documentée correctement côté Api-Gateway"))
              val rawPath = route.path
              val openApiPath = OpenApiPathUtil.toOpenApiPath(rawPath)
              val pathParams = OpenApiPathUtil.pathParamNames(rawPath)
              // A consumer without reads contributes no parameters. A reads that is not a
              // SwaggerReads is logged with its queue and then rethrown.
              val pathParameters = reads.map(r =>
                try{
                  OpenApiParameterBuilder.fromSwaggerReads(r.asInstanceOf[SwaggerReads[_]], pathParams)
                }catch {
                  case e: ClassCastException =>
                    println(s"Erreur sur le reads de la queue rabbit : ${route.rabbit}")
                    throw e
                }
              ).getOrElse(Seq.empty)
              // Only non-get routes take a request body from reads, so such consumers must have
              // reads. Both branches need responseType to be set.
              if(route.method == "get") {
                Some(OpenApiPathBuilder.get(
                  path = openApiPath,
                  parameters = pathParameters,
                  summary = options.get.summary,
                  description = options.get.description,
                  category = options.get.category.get,
                  responseType = options.get.responseType.get
                ))
              }else{
                Some(OpenApiPathBuilder.otherMethod(
                  method = route.method,
                  path = openApiPath,
                  parameters = pathParameters,
                  summary = options.get.summary,
                  category = options.get.category.get,
                  description = options.get.description,
                  request = reads.get.asInstanceOf[SwaggerReads[_]],
                  responseType = options.get.responseType.get
                ))
              }
            }else None
          }}
          .foldLeft(JsObject(Map[String, JsValue]()))((acc, value) => acc.deepMerge(value))

        // The document is serialised to a string, because RPC handlers return strings.
        Json.obj(
          "paths" -> paths,
          "schemas" -> SwaggerRegistry.allSchemas
        ).toString
      }
    )
  }

  /**
   * Only getSwagger is exposed, and no options are set for it.
   */
  override def initRPC3()
  : (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Reads[_]], Option[AquaparcOptions])]) = {
    (
      configuration,
      "hydro-swagger-rpc",
      fr.belrabex.rabbitmq.api.RoutingStore.RPC_EXCHANGE,
      Seq(
        (getSwagger, HydrologicalRouting.HYDROLOGICAL_SWAGGER, Some(SwaggerRoute.format), None)
      )
    )
  }
}
