package fr.belrabex.daeau.iaeau.dao

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.iaeau.model.IAEauModel

@ImplementedBy(classOf[AnormIAEauModelDao])
trait IAEauModelDao {

  def getModels(stationId: Int, stationType: String): Seq[IAEauModel]

  /** Replaces all the models of the station (their ids kept); gives the number stored. */
  def setModels(stationId: Int, stationType: String, models: Seq[IAEauModel], user: String): Int

  /** Stores the model under a new id and gives that id. */
  def insert(stationId: Int, stationType: String, model: IAEauModel, user: String): Int

  def update(stationId: Int, stationType: String, model: IAEauModel, user: String): Int

  def delete(stationId: Int, stationType: String, model: IAEauModel): Int
}
