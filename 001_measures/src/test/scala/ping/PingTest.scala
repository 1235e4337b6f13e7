/*
 * Checks that the ping service answers with status up and service hydrometry.
 */
package ping

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import play.api.libs.json.Json
import testutil.Service

class PingTest {
  @Test def pingAnswersThatTheServiceIsUp(): Unit =
    assertEquals(Json.obj("status" -> "up", "service" -> "hydrometry"), Service.call("HYDROLOGICAL_PING"))
}
