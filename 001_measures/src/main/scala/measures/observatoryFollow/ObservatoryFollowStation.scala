/*
 * Maps one result row to a station holding an identity, a location label and optional coordinates
 * with their projection.
 */
package measures.observatoryFollow

import anorm.SqlParser.get
import anorm.{RowParser, ~}

case class ObservatoryFollowStation(id: Int, code: Option[String], name: Option[String], city: Option[String],
                                    x: Option[Double], y: Option[Double], projection: Option[Int])

object ObservatoryFollowStation {
  /** Reads the columns of ObservatoryFollowController.getHydros' select by position. */
  val parser: RowParser[ObservatoryFollowStation] =
    // Columns are taken by their position, starting at 1, so the select must keep this order;
    // column 1 is not optional, and a null id fails the parse.
    get[Int](1) ~ get[Option[String]](2) ~ get[Option[String]](3) ~ get[Option[String]](4) ~
      get[Option[Double]](5) ~ get[Option[Double]](6) ~ get[Option[Int]](7) map {
      case id ~ code ~ name ~ city ~ x ~ y ~ projection => ObservatoryFollowStation(id, code, name, city, x, y, projection)
    }
}
