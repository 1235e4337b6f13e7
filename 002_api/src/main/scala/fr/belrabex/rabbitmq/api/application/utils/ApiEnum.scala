/*
 * Annotation that pairs a list of allowed values with a list of descriptions.
 */
package fr.belrabex.rabbitmq.api.application.utils

import scala.annotation.StaticAnnotation

/**
 * The two arrays are matched only by position, and their lengths are not compared here.
 */
final class ApiEnum(val values: Array[String], val descriptions: Array[String]) extends StaticAnnotation {}
