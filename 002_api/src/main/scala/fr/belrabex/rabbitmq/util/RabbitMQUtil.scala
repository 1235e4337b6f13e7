package fr.belrabex.rabbitmq.util

import com.rabbitmq.client.{RpcClient, RpcClientParams}
import fr.belrabex.rabbitmq.api.RoutingStore
import javax.inject.Inject
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.{ExecutionContext, Future, blocking}

object RabbitMQUtil {
  private[util] lazy val connection = RabbitMQFactory.create

  /** Publishes the message on the RPC (topic) exchange with the routing key, expecting no reply. */
  def sendSimpleTopic(routingKey: String, message: String): Unit = {
    val channel = connection.createChannel()
    try channel.basicPublish(RoutingStore.RPC_EXCHANGE, routingKey, null, message.getBytes("UTF-8"))
    finally channel.close()
  }
}

class RabbitMQUtil @Inject()() {
  /** Calls the job bound to the routing key on the RPC exchange and parses its JSON reply. */
  def sendRPC(routingKey: String, message: String): Future[JsValue] = Future {
    val channel = RabbitMQUtil.connection.createChannel()
    try {
      val client = new RpcClient(new RpcClientParams().channel(channel).exchange(RoutingStore.RPC_EXCHANGE).routingKey(routingKey))
      Json.parse(blocking(client.stringCall(message)))
    } finally channel.close()
  }(ExecutionContext.global)
}
