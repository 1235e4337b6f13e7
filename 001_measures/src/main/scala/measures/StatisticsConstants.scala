/*
 * Declares an empty singleton object with no members.
 */
package measures

object StatisticsConstants
