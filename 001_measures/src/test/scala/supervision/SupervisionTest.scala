/*
 * Runs the supervision job after a successful ping call and a failing swagger call, then checks
 * the per-module status it reports. The status is keyed by rpcName: each of the seven modules has
 * one consumer, the ping module records the last caller, and the swagger module keeps its last
 * error.
 */
package supervision

import fr.belrabex.rabbitmq.api.constant.HydrologicalRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._
import testutil.Service

class SupervisionTest {
  @Test def supervisionGivesEachModuleStatus(): Unit = {
    Service.call(HYDROLOGICAL_PING, user = "B-user")
    // An empty route list makes swagger fail, which gives it the lastError checked below.
    Service.call(HYDROLOGICAL_SWAGGER, Json.arr())
    val status = Service.call(HYDROLOGICAL_SUPERVISION).as[Seq[JsObject]].map(s => (s \ "rpcName").as[String] -> s).toMap
    assertEquals(Set(HYDROLOGICAL_STATION_RPC, HYDROLOGICAL_SITUATION_RPC, HYDROLOGICAL_MEASURES_RPC, HYDROLOGICAL_EVENT_RPC,
      "hydro-swagger-rpc", "hydro-ping-rpc", "hydro-supervision-rpc"), status.keySet)
    assertTrue(status.values.forall(s => (s \ "rabbitConsumersCount").as[Int] == 1))
    val ping = (status("hydro-ping-rpc") \ "lastCalls").as[Seq[JsObject]].last
    assertEquals((HYDROLOGICAL_PING, "B-user", true), ((ping \ "routingKey").as[String], (ping \ "user").as[String], (ping \ "endDate").isDefined))
    assertTrue((status("hydro-ping-rpc") \ "calls").as[Seq[Seq[Double]]].nonEmpty)
    // The timing and user fields vary from run to run, so they are removed before the comparison.
    assertEquals(Json.obj("routingKey" -> HYDROLOGICAL_SWAGGER, "body" -> "[]"), (status("hydro-swagger-rpc") \ "lastError").as[JsObject] - "processStart" - "endDate" - "user")
    // The supervision call is still being processed when it reports itself, so it shows up as the
    // current call.
    assertEquals(HYDROLOGICAL_SUPERVISION, (status("hydro-supervision-rpc") \ "currentCall" \ "routingKey").as[String])
  }
}
