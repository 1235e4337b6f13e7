/*
 * Inserts one statistics row per consultation, stamped with the database's now(). Anorm's
 * interpolation binds the values as parameters, and a None value is stored as null.
 */
package fr.belrabex.rabbitmq.util

import anorm._
import javax.inject.Inject
import play.api.db.Database

class StatUtil @Inject()(database: Database) {
  /** Records one consultation statistic, dated now. */
  def createStat(user: String, eventType: String, module: String, platform: String, value: Option[String]): Unit =
    database.withConnection { implicit c =>
      SQL"INSERT INTO statistiques (login, eventtype, module, platform, value, statdate) VALUES ($user, $eventType, $module, $platform, $value, now())"
        .executeUpdate()
    }
}
