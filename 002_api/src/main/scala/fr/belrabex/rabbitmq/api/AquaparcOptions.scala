package fr.belrabex.rabbitmq.api

import fr.belrabex.rabbitmq.api.application.utils.SwaggerUtil.SwaggerResponseLike

/** Swagger description of a consumer and its time-error thresholds (seconds). */
case class AquaparcOptions(category: Option[String] = None, summary: Option[String] = None,
                           description: Option[String] = None, notes: Option[String] = None,
                           responseType: Option[SwaggerResponseLike] = None, noTimeError: Option[Boolean] = None,
                           timeErrorRequest: Option[Int] = None, timeErrorProcess: Option[Int] = None,
                           timeWarningProcess: Option[Int] = None)
