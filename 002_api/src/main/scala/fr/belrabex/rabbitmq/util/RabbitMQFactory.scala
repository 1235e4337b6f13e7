package fr.belrabex.rabbitmq.util

import com.rabbitmq.client.{Connection, ConnectionFactory}
import com.typesafe.config.ConfigFactory

/** Opens a connection to the broker named by rabbitmq.host/port/user/password in the configuration. */
object RabbitMQFactory {
  def create: Connection = {
    val config = ConfigFactory.load()
    val factory = new ConnectionFactory()
    factory.setHost(config.getString("rabbitmq.host"))
    factory.setPort(config.getInt("rabbitmq.port"))
    factory.setUsername(config.getString("rabbitmq.user"))
    factory.setPassword(config.getString("rabbitmq.password"))
    factory.newConnection()
  }
}
