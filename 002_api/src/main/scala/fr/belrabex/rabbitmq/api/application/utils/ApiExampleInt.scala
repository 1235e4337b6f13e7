/*
 * Annotation that attaches one Int example value to whatever it marks.
 */
package fr.belrabex.rabbitmq.api.application.utils

import scala.annotation.StaticAnnotation

final class ApiExampleInt(val value: Int) extends StaticAnnotation {}
