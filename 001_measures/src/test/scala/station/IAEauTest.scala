/*
 * Tests the prediction-model services. Models are read, replaced, inserted, updated, deleted and
 * launched, and predictions, result dates and statistics are read. Setup seeds models, predictions
 * and performance notes for stations 250 to 299. Each write test uses its own station (252 to
 * 256), so the tests do not depend on their order. models reads rows back through
 * ThresholdTest.rows, which the assertions expect as columns joined by '|'. launch runs a
 * temporary RabbitMQ consumer that stands in for the job service and answers its RPC request.
 */
package station

import com.rabbitmq.client.{AMQP, DefaultConsumer, Envelope}
import fr.belrabex.rabbitmq.api.RoutingStore
import fr.belrabex.rabbitmq.api.constant.JobRouting
import fr.belrabex.rabbitmq.util.RabbitMQFactory
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, JsValue, Json}
import station.ThresholdTest.rows
import testutil.Service

object IAEauTest {
  /**
   * Station 250 gets model 250, source S1, with simulations on Mar 1 (predictions for Mar 2 and
   * Mar 3) and Mar 10. Model 251, source S2, has simulations on Mar 5 and Feb 20. Only model 250 /
   * S1 has performance rows.
   */
  lazy val setup: Unit = Service.sql(
    "delete from station_hydro_modeles where codestation between 250 and 299 or idmodele between 250 and 299",
    "delete from station_hydro_mesures_pred where codestation between 250 and 299",
    "delete from station_hydro_pred_perfs where codestation between 250 and 299",
    """insert into station_hydro_modeles (idmodele, codestation, typestation, typeid, nom, typemodele, horizon) values
      (250, 250, 'hydrometry', 4, 'm1', 'arima', 3), (251, 250, 'hydrometry', 4, 'm2', 'lstm', 5), (252, 252, 'hydrometry', 4, 'old', null, 1),
      (255, 254, 'hydrometry', 4, 'before', null, 1), (256, 255, 'hydrometry', 4, 'gone', null, 1), (257, 256, 'hydrometry', 4, 'run', null, 1)""",
    """insert into station_hydro_mesures_pred values (250, 'hydrometry', 4, 250, 'S1', '2024-03-01', '2024-03-02', 1, 1),
      (250, 'hydrometry', 4, 250, 'S1', '2024-03-01', '2024-03-03', 2, 2), (250, 'hydrometry', 4, 250, 'S1', '2024-03-10', '2024-03-11', 1, 3),
      (250, 'hydrometry', 4, 251, 'S2', '2024-03-05', '2024-03-06', 1, 5), (250, 'hydrometry', 4, 251, 'S2', '2024-02-20', '2024-02-21', 1, 6)""",
    "insert into station_hydro_pred_perfs values (250, 'hydrometry', 4, 250, 'S1', 'rmse', 0.3), (250, 'hydrometry', 4, 250, 'S1', 'globalNote', 0.8)")
  def day(month: Int, day: Int): Long = new DateTime(2024, month, day, 0, 0).getMillis
  /**
   * typeId is fixed at 4 and horizon defaults to 1, which matches how the seeded models were
   * written.
   */
  def model(id: Int, name: String, horizon: Int = 1): JsObject = Json.obj("idModel" -> id, "typeId" -> 4, "name" -> name, "horizon" -> horizon)
  def models(station: Int): Seq[String] = rows(s"select idmodele, nom, jobid, loginmaj from station_hydro_modeles where codestation = $station order by 1")

  /**
   * Declares a server-named queue and binds it to the RPC exchange under the job-execute routing
   * key, so the service's request lands there. The consumer is registered before the service call,
   * so the request finds it. Each job message is recorded, then answered with the given reply. The
   * consumer waits up to 5 seconds for the job; if none arrives, the second value is null. Closing
   * the connection in finally removes the consumer.
   */
  def launch(reply: JsValue): (JsValue, JsValue) = {
    val channel = RabbitMQFactory.create.createChannel()
    val jobs = new LinkedBlockingQueue[JsValue]()
    try {
      val queue = channel.queueDeclare().getQueue
      channel.queueBind(queue, RoutingStore.RPC_EXCHANGE, JobRouting.JOB_EXECUTE_RPC)
      channel.basicConsume(queue, true, new DefaultConsumer(channel) {
        override def handleDelivery(tag: String, e: Envelope, p: AMQP.BasicProperties, body: Array[Byte]): Unit = {
          jobs.add(Json.parse(body))
          // An empty exchange routes straight to the reply-to queue by name. Copying the
          // correlation id lets the caller match this answer to its request.
          channel.basicPublish("", p.getReplyTo, new AMQP.BasicProperties.Builder().correlationId(p.getCorrelationId).build(), reply.toString.getBytes("UTF-8"))
        }
      })
      // Launches model 257 of station 256 with job id 12.
      val result = Service.call("HYDRO_MODEL_LAUNCH", Json.obj("user" -> "I-launcher", "stationId" -> 256, "model" -> (model(257, "run") ++ Json.obj("jobId" -> 12))))
      (result, jobs.poll(5, TimeUnit.SECONDS))
    } finally channel.getConnection.close()
  }
}

class IAEauTest {
  import IAEauTest._
  setup

  /**
   * modelType appears only on models whose typemodele is set. Models 250 and 251 both have one,
   * and they come back in id order.
   */
  @Test def readGivesTheStationsModels(): Unit =
    assertEquals(Json.arr(model(250, "m1", 3) ++ Json.obj("modelType" -> "arima"), model(251, "m2", 5) ++ Json.obj("modelType" -> "lstm")),
      Service.call("HYDRO_MODEL_READ", Json.obj("id" -> 250)))

  /**
   * Station 252's old model is gone afterwards. The reply counts the two new models, and both
   * carry the login of the call.
   */
  @Test def setReplacesTheStationsModels(): Unit = {
    assertEquals(Json.obj("update" -> 2), Service.call("HYDRO_MODEL_SET", Json.obj("user" -> "I-set", "id" -> 252, "models" -> Json.arr(model(253, "a"), model(254, "b")))))
    assertEquals(Seq("253|a|null|I-set", "254|b|null|I-set"), models(252))
  }

  /**
   * The service ignores the id given in the model and reports the new one in its reply. A call
   * without a model answers 400.
   */
  @Test def insertStoresTheModelUnderANewId(): Unit = {
    val reply = Service.call("HYDRO_MODEL_INSERT", Json.obj("user" -> "I-ins", "stationId" -> 253, "model" -> model(0, "new")))
    assertEquals(Seq(s"${(reply \ "id").as[Int]}|new|null|I-ins"), models(253))
    assertEquals(400, (Service.call("HYDRO_MODEL_INSERT", Json.obj("user" -> "I-ins", "stationId" -> 253)) \ "error").as[Int])
  }

  @Test def updateChangesTheModel(): Unit = {
    assertEquals(Json.obj("update" -> 1), Service.call("HYDRO_MODEL_UPDATE", Json.obj("user" -> "I-upd", "stationId" -> 254, "model" -> model(255, "after"))))
    assertEquals(Seq("255|after|null|I-upd"), models(254))
  }

  @Test def deleteRemovesTheModel(): Unit = {
    assertEquals(Json.obj("update" -> 1), Service.call("HYDRO_MODEL_DELETE", Json.obj("user" -> "I-del", "stationId" -> 255, "model" -> model(256, "gone"))))
    assertEquals(Nil, models(255))
  }

  /**
   * On success, the job message carries the model's job id and the user, and the row keeps job id
   * 12. If the job service answers with an error, the service returns 500 with a message ending in
   * that error text.
   */
  @Test def launchStoresTheJobAndAsksTheJobServiceOrRaisesItsError(): Unit = {
    assertEquals((Json.obj("update" -> 1), Json.obj("id" -> 12, "user" -> "I-launcher")), launch(Json.obj("jobId" -> 12, "status" -> "queued")))
    assertEquals(Seq("257|run|12|I-launcher"), models(256))
    val (error, _) = launch(Json.obj("error" -> "no runner"))
    assertEquals(500, (error \ "error").as[Int])
    assertTrue((error \ "message").as[String].endsWith("no runner"))
  }

  /**
   * Only the Mar 1 simulation of model 250 / S1 is returned, with its predictions for Mar 2 and
   * Mar 3; the Mar 10 simulation is not.
   */
  @Test def measuresReadGivesOneSimulationsPredictions(): Unit = assertEquals(Seq((day(3, 2), 1.0), (day(3, 3), 2.0)),
    Service.call("HYDRO_MODEL_MEASURES_READ", Json.obj("id" -> 250, "typeId" -> 4, "modelId" -> 250, "source" -> "S1", "simulationDate" -> day(3, 1)))
      .as[Seq[JsValue]].map(m => ((m \ "date").as[Long], (m \ "value").as[Double])))

  /**
   * Mar 20 selects that month's S1 simulation dates. In prevSuccMode, the nearest earlier and
   * later dates around Mar 5 are returned, and station 250's own Mar 5 simulation is not among
   * them.
   */
  @Test def resultDatesGivesTheMonthsOrTheSurroundingDates(): Unit = {
    assertEquals(Json.arr(day(3, 1), day(3, 10)), Service.call("HYDRO_MODEL_RESULTS_DATES", Json.obj("hydroId" -> 250, "modelId" -> 250, "source" -> "S1", "month" -> day(3, 20))))
    assertEquals(Json.arr(day(3, 1), day(3, 10)), Service.call("HYDRO_MODEL_RESULTS_DATES", Json.obj("hydroId" -> 250, "prevSuccMode" -> true, "currentDate" -> day(3, 5))))
  }

  /**
   * S1's latest simulation is Mar 10, and the one before it, Mar 1, is its previousDate. For S2,
   * dates holds only Mar 5 while Feb 20 appears as previousDate. globalNote is null because S2 has
   * no performance rows. Station 251 has no predictions, so its list is empty.
   */
  @Test def statsGivesEachModelAndSourceOrNothingWithoutPredictions(): Unit = {
    val stats = Service.call("HYDRO_PRED_STATS_READ", Json.obj("id" -> 250)).as[Seq[JsValue]]
    assertEquals(Seq(("S1", day(3, 10), "m1", Json.arr(day(3, 1), day(3, 10)), day(3, 1), Json.toJson(0.8)), ("S2", day(3, 5), "m2", Json.arr(day(3, 5)), day(2, 20), Json.toJson(None: Option[Double]))),
      stats.map(s => ((s \ "source").as[String], (s \ "maxSimulationDate").as[Long], (s \ "model" \ "name").as[String], (s \ "dates").get, (s \ "previousDate").as[Long], (s \ "globalNote").get)))
    assertEquals(Json.arr(), Service.call("HYDRO_PRED_STATS_READ", Json.obj("id" -> 251)))
  }

  /**
   * Only the values 1 and 5 are expected between Mar 1 and Mar 10. A call without horizon or dates
   * answers 400.
   */
  @Test def withHorizonGivesThePredictionsAtTheHorizonBetweenTheDates(): Unit = {
    assertEquals(Seq(1.0, 5.0), Service.call("HYDRO_PRED_MEASURES_WITHHORIZON_READ", Json.obj("id" -> 250, "horizon" -> 1, "startDate" -> day(3, 1), "endDate" -> day(3, 10)))
      .as[Seq[JsValue]].map(m => (m \ "value").as[Double]))
    assertEquals(400, (Service.call("HYDRO_PRED_MEASURES_WITHHORIZON_READ", Json.obj("id" -> 250)) \ "error").as[Int])
  }
}
