/*
 * Declares an empty class with no fields or methods.
 */
package measures

class HydrologicalStatisticMeasure
