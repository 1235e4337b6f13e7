/*
 * Wraps a Play logger named after the runtime class; printError logs the throwable's text together
 * with its stack trace.
 */
package fr.belrabex.rabbitmq.util

import play.api.Logger

class LogUtil {
  private val logger = Logger(getClass)

  def info(message: String): Unit = logger.info(message)
  def error(message: String): Unit = logger.error(message)
  def debug(message: String): Unit = logger.debug(message)
  def printError(e: Throwable): Unit = logger.error(e.toString, e)
}
