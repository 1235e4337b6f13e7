/*
 * Annotation that attaches one Boolean example value to whatever it marks.
 */
package fr.belrabex.rabbitmq.api.application.utils

import scala.annotation.StaticAnnotation

final class ApiExampleBoolean(val value: Boolean) extends StaticAnnotation {}
