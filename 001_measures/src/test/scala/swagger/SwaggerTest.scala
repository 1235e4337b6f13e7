/*
 * Asks the swagger job for an OpenAPI document built from route descriptions, where each route
 * maps an HTTP method and path to a routing key. ":id" segments become "{id}", documented ids
 * become path or query parameters, a post gets a request body, and schemas are collected. Routes
 * that share a path are merged. A categorised job with no route gives error 500, and a malformed
 * list gives 400.
 */
package swagger

import fr.belrabex.rabbitmq.api.constant.HydrologicalRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._
import testutil.Service

class SwaggerTest {
  private def route(method: String, path: String, rabbit: String) = Json.obj("method" -> method, "path" -> path, "rabbit" -> rabbit)
  private val routes = Seq(route("get", "/hydro/stations", HYDROLOGICAL_STATION_ALL_READ), route("get", "/hydro/stations/:id", HYDROLOGICAL_STATION_READ),
    route("post", "/hydro/seuils/:id", HYDROLOGICAL_STATION_THRESHOLD_READ), route("get", "/hydro/events", HYDROLOGICAL_STATION_EVENT_ALL_READ))
  private def ref(name: String) = Json.obj("$ref" -> s"#/components/schemas/$name")

  @Test def swaggerGivesThePathsAndSchemasOfTheCategorisedJobs(): Unit = {
    val res = Service.call(HYDROLOGICAL_SWAGGER, JsArray(routes))
    val paths = (res \ "paths").as[JsObject]
    assertEquals(Set("/hydro/stations", "/hydro/stations/{id}", "/hydro/seuils/{id}", "/hydro/events"), paths.keys)
    val id = Json.obj("name" -> "id", "in" -> "path", "required" -> true, "description" -> "Id de la station")
    val read = paths \ "/hydro/stations/{id}" \ "get"
    // The id example differs from route to route: 14 here as a number, and 1 as an integer on the
    // event route.
    assertEquals((Seq("Stations"), Seq(id + ("schema" -> Json.obj("type" -> "number", "example" -> 14))), ref("HydroStationWithLinks")),
      ((read \ "tags").as[Seq[String]], (read \ "parameters").as[Seq[JsObject]], (read \ "responses" \ "200" \ "content" \ "application/json" \ "schema").get))
    val idSchema = Json.obj("type" -> "integer", "example" -> 1)
    // "/hydro/events" has no ":id", so the same id becomes an optional-looking query parameter,
    // although it keeps required true.
    assertEquals(Seq(id ++ Json.obj("in" -> "query", "schema" -> idSchema)), (paths \ "/hydro/events" \ "get" \ "parameters").as[Seq[JsObject]])
    assertEquals(Json.obj("type" -> "object", "properties" -> Json.obj("id" -> (idSchema + ("description" -> JsString("Id de la station")))), "required" -> Seq("id")),
      (paths \ "/hydro/seuils/{id}" \ "post" \ "requestBody" \ "content" \ "application/json" \ "schema").get)
    val schemas = (res \ "schemas").as[JsObject].keys
    assertTrue(Set("HydroListSpecific", "HydroStationWithLinks", "StationThreshold", "HydrologicalEvent").subsetOf(schemas), schemas.toString)
    // The event job is moved onto the threshold path with get, so that path now carries both get
    // and post.
    val shared = Service.call(HYDROLOGICAL_SWAGGER, JsArray(routes.init :+ route("get", "/hydro/seuils/:id", HYDROLOGICAL_STATION_EVENT_ALL_READ)))
    assertEquals(Set("get", "post"), (shared \ "paths" \ "/hydro/seuils/{id}").as[JsObject].keys)
  }

  @Test def aMissingCategorisedRouteOrABadListGivesAnError(): Unit = {
    // routes.init drops the only route of the event all-read job, and the error message names that
    // queue.
    assertEquals(Json.obj("error" -> 500, "message" -> s"La queue $HYDROLOGICAL_STATION_EVENT_ALL_READ n'est pas documentée correctement côté Api-Gateway"),
      Service.call(HYDROLOGICAL_SWAGGER, JsArray(routes.init)))
    assertEquals(400, (Service.call(HYDROLOGICAL_SWAGGER, Json.obj("routes" -> 1)) \ "error").as[Int])
  }
}
