/*
 * Annotation that attaches one Long example value to whatever it marks.
 */
package fr.belrabex.rabbitmq.api.application.utils

import scala.annotation.StaticAnnotation

final class ApiExampleLong(val value: Long) extends StaticAnnotation {}
