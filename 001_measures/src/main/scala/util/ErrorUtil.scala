package util

import fr.belrabex.rabbitmq.util.LogUtil

object ErrorUtil {

  /** Logs the message as an error and returns {"error":500,"message":message}. */
  def getJsonError(logUtil: LogUtil, message: String): String = {
    logUtil.error(message)
    fr.belrabex.rabbitmq.util.ErrorUtil.jsonError(message)
  }
}
