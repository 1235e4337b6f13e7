/*
 * Declares the storage operations for hydrometric stations, their links and their observations,
 * which @ImplementedBy binds to AnormHydrologicalStationDao. Results are models such as
 * HydroStation, HydroListSpecific and HydroStationWithLinks, and write methods return counts, with
 * the acting user's login passed in for the update trace.
 */
package fr.belrabex.daeau.hydrometry.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.hydrometry.dao.AnormHydrologicalStationDao
import fr.belrabex.daeau.hydrometry.domain.{HydroListSpecific, HydroStationLinks, HydroStationWithLinks}
import fr.belrabex.daeau.hydrometry.domain.input.HydrologicalObservationInput
import fr.belrabex.daeau.hydrometry.model.HydroStation
import fr.belrabex.daeau.station.domain.input.GetAllQueryParams
import fr.belrabex.daeau.station.model.DataType

/** In every method taking ids, None means every station. */
@ImplementedBy(classOf[AnormHydrologicalStationDao])
trait HydrologicalStationDao {
  def get(id: Double): Option[HydroStation]
  /**
   * Takes ids as Double, as get does, while getAllWithParams and getAllWithLinks take Int ids.
   */
  def getAll(ids: Option[Seq[Double]]): Seq[HydroStation]
  def getAllWithParams(params: Option[GetAllQueryParams], ids: Option[Seq[Int]] = None): Seq[HydroListSpecific]
  def getAllWithLinks(ids: Option[Seq[Int]] = None): Seq[HydroStationWithLinks]
  def getAllWithAllLinks(ids: Option[Seq[Double]]): Seq[HydroStationWithLinks]
  def getAllWithGeoOutput(): Seq[HydroListSpecific]
  def getAllWithGeoOutputByIds(ids: Option[Seq[Double]]): Seq[HydroListSpecific]
  def getWithLinks(id: Int): Option[HydroStationWithLinks]
  /**
   * The watershed code is a Double, the same type as HydroStation.waterShed and as the value read
   * by HydroStation.waterShedCodeRead.
   */
  def getByWaterShed(code: Double): Seq[HydroStation]
  /** Some((inserted count, new id)). */
  def insert(station: HydroStationWithLinks, user: String): Option[(Int, Int)]
  def update(station: HydroStationWithLinks, user: String): Int
  def updateLinks(links: HydroStationLinks, user: String): Int
  def delete(id: Int): Int
  /**
   * The parameters follow the (user, id, contactCode) tuple read by
   * HydroStation.hydrologicalStationContactReads.
   */
  def updateContact(user: String, id: Double, contactCode: Int): Int
  /**
   * The parameters follow the (user, id, x, y, projection) tuple read by
   * HydroStation.hydrologicalStationLocalisationReads.
   */
  def updateLocalisation(user: String, id: Double, x: Double, y: Double, projection: Double): Int
  def getHydrologicalStationDataTypes: Seq[DataType]
  /** The last observation of each station. */
  def getAllLastObservations: Seq[HydrologicalObservationInput]
  def getObservationsByStation(id: Int): Seq[HydrologicalObservationInput]
  /**
   * The observation's id is an Option, so a new observation can be passed with id None.
   */
  def createObservation(user: String, obs: HydrologicalObservationInput): Int
  def updateObservation(user: String, obs: HydrologicalObservationInput): Int
  def deleteObservation(obs: HydrologicalObservationInput): Int
}
