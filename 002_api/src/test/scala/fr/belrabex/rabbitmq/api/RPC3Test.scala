/*
 * Drives a small RPC3 service over the real broker by publishing raw messages and polling private
 * queues. The tests check reply routing by correlation id, the error replies, the lastError
 * record, the time-error reports and the per-minute call counts. Replies and logs come from two
 * server-named queues that the object declares once, and this object's channel is shared by all
 * the tests.
 */
package fr.belrabex.rabbitmq.api

import com.rabbitmq.client.AMQP.BasicProperties
import fr.belrabex.rabbitmq.api.aquaparc.RPC_Call
import fr.belrabex.rabbitmq.api.constant.LogRouting
import fr.belrabex.rabbitmq.util.RabbitMQFactory
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.Configuration
import play.api.libs.json._

import scala.jdk.CollectionConverters._

class TestRpc extends RPC3 {
  type H = (JsValue, Map[String, Any], String, String) => String
  def echo(m: JsValue, h: Map[String, Any], mod: String, user: String): String = Json.obj("got" -> m, "user" -> user, "module" -> mod).toString
  def fail(m: JsValue, h: Map[String, Any], mod: String, user: String): String = throw new Exception("boom")
  def slow(m: JsValue, h: Map[String, Any], mod: String, user: String): String = { Thread.sleep(20); "{}" }
  /**
   * Each tuple gives a handler, its routing key, an optional Reads that validates the body, and
   * optional timing thresholds. TEST_QUIET sets a zero warning threshold but switches time errors
   * off.
   */
  override def initRPC3(): (Configuration, String, String, Seq[(H, String, Option[Reads[_]], Option[AquaparcOptions])]) =
    (Configuration("sieau.service" -> "test-api"), "test-api-rpc", RoutingStore.RPC_EXCHANGE, Seq(
      (echo _, "TEST_ECHO", Some(Reads.JsValueReads), None),
      (fail _, "TEST_FAIL", Some(Reads.JsValueReads), None),
      (fail _, "TEST_FAIL_NO_READS", None, None),
      (slow _, "TEST_WARN", None, Some(AquaparcOptions(timeWarningProcess = Some(0)))),
      (slow _, "TEST_ERROR", None, Some(AquaparcOptions(timeErrorProcess = Some(0)))),
      (slow _, "TEST_QUIET", None, Some(AquaparcOptions(noTimeError = Some(true), timeWarningProcess = Some(0))))))
}

object RPC3Test {
  lazy val rpc = new TestRpc
  /**
   * Forces the lazy service first, so its consumers are bound before anything is published.
   */
  val ch = { rpc; RabbitMQFactory.create.createChannel() }
  /**
   * queueDeclare() with no arguments gives a server-named, exclusive, auto-deleting queue that
   * collects every reply.
   */
  val replies: String = ch.queueDeclare().getQueue
  /**
   * Binds a second queue to LOG_TIME_ERROR, so the reports the service emits can be read here.
   */
  val logs: String = { val q = ch.queueDeclare().getQueue; ch.queueBind(q, RoutingStore.RPC_EXCHANGE, LogRouting.LOG_TIME_ERROR); q }

  def send(key: String, corr: String, body: String = "{}", headers: Map[String, AnyRef] = Map()): Unit =
    ch.basicPublish(RoutingStore.RPC_EXCHANGE, key, new BasicProperties.Builder().replyTo(replies).correlationId(corr)
      .headers(headers.asJava).build(), body.getBytes("UTF-8"))

  /**
   * Polls every 20 ms with auto-ack, at most 500 times or about 10 s. If nothing arrives in that
   * time, next() throws NoSuchElementException.
   */
  def next(q: String): (String, JsValue) = Iterator.continually { Thread.sleep(20); Option(ch.basicGet(q, true)) }
    .take(500).flatten.map(r => (r.getProps.getCorrelationId, Json.parse(r.getBody))).next()

  /**
   * Uses the key as the correlation id and drops it, so it expects exactly one reply to be
   * outstanding.
   */
  def call(key: String, body: String = "{}", headers: Map[String, AnyRef] = Map()): JsValue = { send(key, key, body, headers); next(replies)._2 }
}

class RPC3Test {
  import RPC3Test._

  @Test def repliesOnReplyToWithTheCorrelationIdAndKeepsTheLastError(): Unit = {
    // Both messages are sent before either reply is read. The replies must come back in order, and
    // the "é" must survive the UTF-8 round trip.
    send("TEST_ECHO", "c1", """{"a":"é"}""", Map("user" -> "B-user", "module" -> "B-mod"))
    send("TEST_ECHO", "c2", """{"a":2}""")
    assertEquals(("c1", Json.obj("got" -> Json.obj("a" -> "é"), "user" -> "B-user", "module" -> "B-mod")), next(replies))
    // When no headers are sent, the user defaults to "no-user" and the module to "WEB".
    assertEquals(("c2", Json.obj("got" -> Json.obj("a" -> 2), "user" -> "no-user", "module" -> "WEB")), next(replies))
    assertEquals(Json.obj("error" -> 500, "message" -> "boom"), call("TEST_FAIL", """{"b":1}"""))
    assertEquals(Some(("TEST_FAIL", Some("""{"b":1}"""))), rpc.lastError.map(e => (e.routingKey, e.body)))
    // A handler that fails with no Reads gives error 500 without a message, and an empty body
    // under a Reads gives 400.
    assertEquals(Json.obj("error" -> 500), call("TEST_FAIL_NO_READS"))
    assertEquals(Json.obj("error" -> 400), call("TEST_ECHO", ""))
  }

  @Test def sendsTheTimeErrorWhenAThresholdIsPassed(): Unit = {
    // The times are boxed as java.lang.Long because header values must be AnyRef. The value old
    // lies 200 s in the past.
    val now: java.lang.Long = new DateTime().getMillis
    val old: java.lang.Long = now - 200000
    call("TEST_QUIET", headers = Map("time-request-start" -> old))
    call("TEST_WARN")
    call("TEST_WARN", headers = Map("time-request-start" -> now, "user" -> "B-user"))
    call("TEST_WARN", headers = Map("time-request-start" -> old))
    call("TEST_ERROR", headers = Map("time-request-start" -> now))
    // Five calls yield three reports. TEST_QUIET sends none, and neither does the TEST_WARN call
    // without time-request-start. The 20 ms sleep passes the zero thresholds: a warning gives
    // level 1, an error level 2, and the old start level 3.
    val sent = Seq.fill(3)(next(logs)._2)
    assertEquals(Seq(("TEST_WARN", 1), ("TEST_WARN", 3), ("TEST_ERROR", 2)), sent.map(m => ((m \ "routingKey").as[String], (m \ "level").as[Int])))
    val h = sent.head
    // The first report echoes the header time and user, and takes serviceName from sieau.service.
    assertEquals((now.longValue, "B-user", "test-api"), ((h \ "requestStart").as[Long], (h \ "user").as[String], (h \ "serviceName").as[String]))
    // Checks that no fourth report was sent.
    assertNull(ch.basicGet(logs, true))
  }

  @Test def pushCallCountsCallsPerMinuteOverThreeHours(): Unit = {
    // m is the start of the minute five minutes ago, which keeps every bucket in the past.
    val m = new DateTime().withSecondOfMinute(0).withMillisOfSecond(0).minusMinutes(5)
    rpc.lastStats = Seq()
    // The call 4 h back falls outside the three-hour window. The calls at m and m+50 s share a
    // bucket, which counts 2, and m+61 s falls in the next minute, which counts 1.
    Seq(m.minusHours(4), m, m.plusSeconds(50), m.plusSeconds(61)).foreach(t => rpc.pushCall(RPC_Call("TEST_ECHO", t.getMillis, user = "B")))
    assertEquals(Seq(Seq(m.getMillis.toDouble, 2.0), Seq(m.plusMinutes(1).getMillis.toDouble, 1.0)), rpc.getCurrentStatus.calls)
  }
}
