/*
 * Runs a RabbitMQ request/reply server. On construction it opens a connection and channel and gets
 * the configuration, queue, exchange and handlers from initRPC3. It then binds the queue to a
 * topic exchange once per handler routing key and starts consuming. Each delivery goes to the
 * handler whose routing key equals the message's, and its JSON string result is published to the
 * message's replyTo queue with the same correlation id. Call tracking (recent calls, running call,
 * last failure, per-minute counts) lives in mutable fields that the delivery handler updates and
 * getCurrentStatus reads.
 */
package fr.belrabex.rabbitmq.api

import java.io.{PrintWriter, StringWriter}
import java.util.concurrent.TimeUnit

import com.fasterxml.jackson.databind.JsonMappingException
import com.rabbitmq.client.AMQP.BasicProperties
import com.rabbitmq.client.{AMQP, DefaultConsumer, Envelope}
import fr.belrabex.rabbitmq.api.aquaparc._
import fr.belrabex.rabbitmq.api.constant.LogRouting
import fr.belrabex.rabbitmq.util.{LogUtil, RabbitMQFactory, RabbitMQUtil}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.Configuration
import play.api.libs.json._

import scala.collection.immutable.HashMap
import scala.concurrent.duration.{Duration, DurationInt}
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
  * Base for RPC consumers: implement initRPC3 to provide the configuration, the queue name,
  * the exchange name and the consumers bound to the queue.
  */
trait RPC3 {

  val rpcLogger = new LogUtil()
  /**
   * Minute keys are built with the same pattern in pushCall and parsed back with this formatter,
   * so the two patterns must stay identical.
   */
  val dtf = DateTimeFormat.forPattern("dd/MM/YYYY HH:mm")

  val connection = RabbitMQFactory.create
  val channel = connection.createChannel()

  /**
   * initRPC3 runs while the trait is being constructed, before the implementing class's own field
   * initializers, so an implementation should not read those fields.
   */
  private val callInit = initRPC3()
  /**
   * Tuple elements are the handler (body JSON, headers, module, user) returning the reply string,
   * the routing key, an optional Reads whose presence alone decides whether the body is parsed,
   * and optional timing options.
   */
  def getConsumers: Seq[(Function4[JsValue, Map[String, Any], String, String, String], String, Option[Reads[_]], Option[AquaparcOptions])] = callInit._4
  var lastCalls: Seq[RPC_Call] = Seq.empty
  var currentCall : Option[RPC_Call] = None
  var lastError: Option[RPC_Call] = None
  var lastStats: Seq[(String, Int)] = Seq()
  // Started once the call tracking above is set, since messages already waiting are delivered at once.
  createRPC3(callInit._1, callInit._2, callInit._3, callInit._4: _*)

  def pushCall(call: RPC_Call): Unit = {
    // Only the 20 most recent successful calls are kept.
    lastCalls = (lastCalls :+ call).takeRight(20)

    // lastStats is a chronological list of (minute, count); a call at 10:15 when the last entry is
    // (10:15, 4) makes it (10:15, 5), while a call at 10:16 appends (10:16, 1).
    lastStats.lastOption match {
      case Some((lastMinute, count)) if lastMinute == new DateTime(call.processStart).toString("dd/MM/YYYY HH:mm") =>
        // dropWhile trims only from the front, relying on chronological order, and removes minutes
        // more than three hours old.
        lastStats = (lastStats.dropRight(1) :+ (lastMinute, count + 1)).dropWhile{
          case (minute, _) =>
            dtf.parseMillis(minute) < new DateTime().minusHours(3).getMillis
        }
      case _ =>
        lastStats = (lastStats :+ (new DateTime(call.processStart).toString("dd/MM/YYYY HH:mm"), 1)).dropWhile{
          case (minute, _) =>
            dtf.parseMillis(minute) < new DateTime().minusHours(3).getMillis
        }
    }
    // Clearing currentCall marks that no call is running.
    currentCall = None
  }

  def getCurrentStatus: RPC_Status = {
    var messagesReady: Int = 0
    var consumers: Int = 0
    try {
      // A passive declare fails when the queue does not exist, and both counts then stay 0.
      val queue = channel.queueDeclarePassive(callInit._2)
      messagesReady = queue.getMessageCount
      consumers = queue.getConsumerCount
    } catch {
      case _: Throwable =>
      // queue not exist
    }

    // Each stat becomes a [epochMillis, count] pair.
    RPC_Status(callInit._2, lastCalls, currentCall, lastError, lastStats.map{ case (date, count) => Seq(dtf.parseMillis(date), count)}, messagesReady,
      consumers)
  }

  /**
    * List of consumers. Each entry point must return a serialized Json (in a JSON formatted String) in response.
    * This response will be published on the replyTo of the message.
    *
    * @return the configuration, the RPC queue name, the exchange name and the consumers
    *         (entry point, routing key, optional Reads, optional options)
    */
  def initRPC3(): (Configuration, String, String, Seq[(Function4[JsValue, Map[String, Any], String, String, String], String, Option[Reads[_]], Option[AquaparcOptions])])

  private def createRPC3(configuration: Configuration, rpcQueueName: String, exchangeName: String, consumerFn: (Function4[JsValue, Map[String, Any], String, String, String], String, Option[Reads[_]], Option[AquaparcOptions])*) : Unit = {

    consumerFn.foreach { f =>
      rpcLogger.info("Bind RPC queue " + rpcQueueName + " to exchange " + exchangeName + " with routing key " + f._2)
      println("Bind RPC queue " + rpcQueueName + " to exchange " + exchangeName + " with routing key " + f._2)
    }
    // The exchange and queue are declared durable; the queue is neither exclusive nor
    // auto-deleted.
    channel.exchangeDeclare(exchangeName, "topic", true)
    val queue: String = channel.queueDeclare(rpcQueueName, true, false, false, null).getQueue
    // One binding per handler routing key, all on the same queue.
    consumerFn.foreach(f => channel.queueBind(queue, exchangeName, f._2))

    channel.basicQos(1)

    val consumer: DefaultConsumer = new DefaultConsumer(channel) {
      override def handleDelivery(consumerTag: String, envelope: Envelope, properties: AMQP.BasicProperties, body: Array[Byte]) : Unit = {


        // Lookup is exact string equality, so a wildcard binding key never matches here; an
        // unmatched delivery gets no reply and, with auto-ack, is not kept.
        consumerFn.find(_._2 == envelope.getRoutingKey) match {
          case Some(entryPointFunc) =>
            val replyProps: BasicProperties = new AMQP.BasicProperties.Builder()
              .correlationId(properties.getCorrelationId)
              .build()
            // Null header values are removed, and any failure while converting yields an empty
            // map.
            val headers = Try {
              if (properties.getHeaders != null)
                properties.getHeaders.asScala.toMap.filter(_._2 != null)
              else
                new HashMap[String, String]()
            }.toOption.getOrElse(new HashMap[String, String]())

            val module: String = headers.getOrElse("module", "WEB").toString
            val user: String = headers.getOrElse("user", "no-user").toString

            // The header is cast to Long epoch millis; when absent, manageTimeError skips the
            // timing check.
            val requestStart: Option[Long] = headers.get("time-request-start").map(_.asInstanceOf[Long])
            val processStart = new DateTime().getMillis

            // Init call tracking
            val options = entryPointFunc._4.getOrElse(AquaparcOptions())
            // currentCall is set before the handler runs so getCurrentStatus can show the call in
            // progress.
            val rpcCall:RPC_Call = RPC_Call(entryPointFunc._2, new DateTime().getMillis,
              requestStart = requestStart, user = user)
            currentCall = Some(rpcCall)

              // With a Reads the body is decoded as UTF-8 and parsed, but the Reads itself is not
              // applied; only its class name is logged on a mapping error. Without one the handler
              // gets an empty JSON object.
              val response: String = entryPointFunc._3 match {
                case Some(reads) =>
                  try {
                    val bodyStr: String = new String(body, "UTF-8")
                    val res: String = entryPointFunc._1(Json.parse(bodyStr), headers, module, user)
                    // The timing check and pushCall run inside the try, so an exception from
                    // either is handled like a handler failure.
                    manageTimeError(options, requestStart, processStart, module, user, headers, Some(bodyStr), envelope.getRoutingKey, configuration)
                    pushCall(rpcCall.copy(endDate = Some(new DateTime().getMillis)))
                    res
                  } catch {
                    case e: JsonMappingException =>
                      rpcLogger.error("Error parse Json for : " + reads.getClass.getName)
                      rpcLogger.printError(e)
                      rpcLogger.error("QueueName: " + rpcQueueName)
                      // This 400 reply leaves currentCall and lastError unchanged.
                      Json.obj("error" -> 400).toString
                    case e: Throwable =>
                      val sw = new StringWriter
                      e.printStackTrace(new PrintWriter(sw))
                      println(sw.toString)
                      rpcLogger.error("Throw exception :\n" + sw.toString)
                      rpcLogger.error("Queue name : " + rpcQueueName)
                      // A failure clears currentCall and records lastError with the full body, but
                      // adds nothing to lastCalls or the per-minute stats.
                      currentCall = None
                      lastError = Some(rpcCall.copy(
                        endDate = Some(new DateTime().getMillis),
                        body = Some(new String(body, "UTF-8"))
                      ))
                      Json.obj("error" -> 500, "message" -> e.getMessage).toString
                  }
                case None =>
                  try {
                    // The message body is ignored in this branch.
                    val res: String = entryPointFunc._1(Json.obj(), headers, module, user)
                    manageTimeError(options, requestStart, processStart, module, user, headers, None, envelope.getRoutingKey, configuration)
                    pushCall(rpcCall.copy(endDate = Some(new DateTime().getMillis)))
                    res
                  } catch {
                    case e: Throwable =>
                      val sw = new StringWriter
                      e.printStackTrace(new PrintWriter(sw))
                      println(sw.toString)
                      rpcLogger.error("Throw exception :\n" + sw.toString)
                      rpcLogger.error("Queue name : " + rpcQueueName)
                      currentCall = None
                      lastError = Some(rpcCall.copy(
                        endDate = Some(new DateTime().getMillis),
                        body = Some(new String(body, "UTF-8"))
                      ))
                      Json.obj("error" -> 500).toString
                  }
              }
              try {

                if (channel.isOpen) {
                  // Publishing to the default exchange with replyTo as routing key delivers
                  // straight to that queue; only the correlation id is copied into the reply.
                  channel.basicPublish("", properties.getReplyTo, replyProps, response.getBytes("UTF-8"))
                } else {
                  throw new Exception("Channel is closed : ")
                }
              } catch {
                case e: Throwable =>
                  // Publish errors are logged and not rethrown, so the consumer keeps receiving
                  // deliveries.
                  rpcLogger.error("error during channel.basicPublish : " + e.getStackTrace.mkString("\n"))
                  e.printStackTrace()
                  Json.obj("error" -> 500).toString
              }

          case None =>
        }


      }
    }
    // autoAck is true, so the broker counts each message as acknowledged on delivery and does not
    // redeliver it if processing fails.
    channel.basicConsume(queue, true, consumer)
  }

  private def manageTimeError(options: AquaparcOptions, requestStart: Option[Long], processStart: Long,
                              module: String, user: String, headers: Map[String, Any], bodyStr: Option[String],
                              routingKey: String, configuration: Configuration): Unit = {
    // The check is skipped when noTimeError is Some(true) or the request carried no start time.
    if (!options.noTimeError.contains(true) && requestStart.isDefined) {
      val processEnd = new DateTime().getMillis
      // Time error management
      val requestTime = Duration.create(processEnd - requestStart.get, TimeUnit.MILLISECONDS)
      val processTime = Duration.create(processEnd - processStart, TimeUnit.MILLISECONDS)
      // Option values are seconds. With defaults, a request started 150 s before processEnd gives
      // level 3 whatever the process time; a 20 s process with a 25 s request gives level 1.
      val level = requestTime match {
        case t if t > options.timeErrorRequest.map(s => Duration.create(s, TimeUnit.SECONDS))
          .getOrElse(2.minutes) => 3
        case _ => processTime match {
          case t if t > options.timeErrorProcess.map(s => Duration.create(s, TimeUnit.SECONDS)).getOrElse(30.seconds) => 2
          case t if t > options.timeWarningProcess.map(s => Duration.create(s, TimeUnit.SECONDS)).getOrElse(15.seconds) => 1
          case _ => 0
        }
      }
      if (level > 0) {
        // The body is cut to 500 characters while size reports its full length; configuration must
        // define sieau.service, otherwise Play's get throws.
        val objError = Json.obj(
          "requestStart" -> requestStart,
          "processStart" -> processStart,
          "processEnd" -> processEnd,
          "level" -> level,
          "module" -> module,
          "user" -> user,
          "host" -> headers.get("host").filter(_ != null).map(_.toString),
          "referer" -> headers.get("referer").filter(_ != null).map(_.toString),
          "UserAgent" -> headers.get("User-Agent").filter(_ != null).map(_.toString),
          "body" -> bodyStr.map(_.take(500)),
          "routingKey" -> routingKey,
          "url" -> headers.get("url").filter(_ != null).map(_.toString),
          "serviceName" -> configuration.get[String]("sieau.service"),
          "size" -> bodyStr.map(_.length.toString)
        )
        // Only levels 1 to 3 are published, to the time-error log topic.
        RabbitMQUtil.sendSimpleTopic(LogRouting.LOG_TIME_ERROR, objError.toString)
      }
    }
  }

}
