/*
 * Annotation that holds one free-text description string for whatever it marks.
 */
package fr.belrabex.rabbitmq.api.application.utils

import scala.annotation.StaticAnnotation

final class ApiDescription(val value: String) extends StaticAnnotation {}
