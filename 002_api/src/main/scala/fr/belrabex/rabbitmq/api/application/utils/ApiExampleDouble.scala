/*
 * Annotation that attaches one Double example value to whatever it marks.
 */
package fr.belrabex.rabbitmq.api.application.utils

import scala.annotation.StaticAnnotation

final class ApiExampleDouble(val value: Double) extends StaticAnnotation {}
