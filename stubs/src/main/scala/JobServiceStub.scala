// Stand-in for the job service, another program that runs the IAEau models: it is not rebuilt here.
// It consumes JobRouting.JOB_EXECUTE_RPC on the RPC exchange and acknowledges each job it is sent,
// replying on the message's replyTo with its correlation id.
import com.rabbitmq.client.{AMQP, DefaultConsumer, Envelope}
import fr.belrabex.rabbitmq.api.RoutingStore
import fr.belrabex.rabbitmq.api.constant.JobRouting
import fr.belrabex.rabbitmq.util.RabbitMQFactory
import play.api.libs.json.Json

object JobServiceStub {
  def main(args: Array[String]): Unit = {
    val channel = RabbitMQFactory.create.createChannel()
    channel.exchangeDeclare(RoutingStore.RPC_EXCHANGE, "topic", true)
    val queue = channel.queueDeclare().getQueue
    channel.queueBind(queue, RoutingStore.RPC_EXCHANGE, JobRouting.JOB_EXECUTE_RPC)
    channel.basicConsume(queue, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, properties: AMQP.BasicProperties, body: Array[Byte]): Unit = {
        val job = Json.parse(body)
        val reply = Json.obj("jobId" -> (job \ "id").toOption, "parameters" -> job, "status" -> "queued")
        println(s"Job acknowledged: $reply")
        val replyProps = new AMQP.BasicProperties.Builder().correlationId(properties.getCorrelationId).build()
        channel.basicPublish("", properties.getReplyTo, replyProps, reply.toString.getBytes("UTF-8"))
      }
    })
    println(s"Job service stand-in waiting on ${RoutingStore.RPC_EXCHANGE} / ${JobRouting.JOB_EXECUTE_RPC}")
  }
}
