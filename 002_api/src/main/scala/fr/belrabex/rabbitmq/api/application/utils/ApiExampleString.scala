/*
 * Annotation that attaches one String example value to whatever it marks.
 */
package fr.belrabex.rabbitmq.api.application.utils

import scala.annotation.StaticAnnotation

final class ApiExampleString(val value: String) extends StaticAnnotation {}
