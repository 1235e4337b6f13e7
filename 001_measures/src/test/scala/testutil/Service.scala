package testutil

import com.rabbitmq.client.{AMQP, RpcClient, RpcClientParams}
import fr.belrabex.rabbitmq.api.RoutingStore
import fr.belrabex.rabbitmq.util.RabbitMQFactory
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsValue, Json}
import play.api.{Application, Mode}

import scala.jdk.CollectionConverters._

/**
 * The service as the start builds it (Guice with the root Module, so every module binds its queue),
 * on the real database and broker; `call` publishes a job's message on its routing key and reads the reply.
 */
object Service {
  lazy val app: Application = new GuiceApplicationBuilder().in(Mode.Test).build()
  lazy val db: Database = app.injector.instanceOf[Database]
  private lazy val channel = { app; RabbitMQFactory.create.createChannel() }

  def sql(statements: String*): Unit = db.withConnection { c => statements.foreach(s => c.createStatement().execute(s)) }

  def call(routingKey: String, message: JsValue = Json.obj(), user: String = "admin", module: String = "SIH"): JsValue = synchronized {
    val client = new RpcClient(new RpcClientParams().channel(channel).exchange(RoutingStore.RPC_EXCHANGE).routingKey(routingKey).timeout(20000))
    try {
      val props = new AMQP.BasicProperties.Builder().headers(Map[String, AnyRef]("user" -> user, "module" -> module).asJava).build()
      Json.parse(new String(client.primitiveCall(props, message.toString.getBytes("UTF-8")), "UTF-8"))
    } finally client.close()
  }
}
