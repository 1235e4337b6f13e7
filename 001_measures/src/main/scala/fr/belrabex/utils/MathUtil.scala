/*
 * Rounds half away from zero: 2.345 gives 2.35, -2.345 gives -2.35.
 */
package fr.belrabex.utils

import scala.math.BigDecimal.RoundingMode

object MathUtil {
  def roundAt2(value: Double): Double = BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toDouble
}
