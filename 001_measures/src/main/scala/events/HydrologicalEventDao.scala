/*
 * Declares the storage operations for hydrological events: lookups by station, by campaign and
 * user, or by station and event id, plus insert, update and delete.
 */
package events

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.hydrometry.domain.HydrologicalEvent

/**
 * Without an explicit binding, Guice injects AnormHydrologicalEventDao wherever this trait is
 * requested.
 */
@ImplementedBy(classOf[AnormHydrologicalEventDao])
trait HydrologicalEventDao {

  def find(idStation: Double): Seq[HydrologicalEvent]

  def getAll(): Seq[HydrologicalEventOutput]

  def findByCampaign(idCampaign: Double, user: String): Seq[HydrologicalEvent]

  def countEvent(idCampaign: Int): Int

  def find(idStation: Double, eventId: Double): Option[HydrologicalEvent]

  def insert(hydrologicalEventInput: HydrologicalEventInput, user: String): Double

  def update(hydrologicalEvent: HydrologicalEvent, user: String): Unit

  def delete(idStation: Double, eventId: Double): Int
}
