package fr.belrabex.daeau.station.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.station.dao.AnormStationThresholdDao
import fr.belrabex.daeau.station.threshold.StationThreshold

@ImplementedBy(classOf[AnormStationThresholdDao])
trait StationThresholdDao {

  def get(stationId: String, stationType: String): Seq[StationThreshold]

  def getAllStationThresholds(stationType: String): Seq[StationThreshold]

  /** Replaces all the thresholds of the station; gives the number stored. */
  def update(stationId: String, stationType: String, thresholds: Seq[StationThreshold]): Int

  /** Replaces the station's thresholds of one data type, the others are kept; gives the number stored. */
  def updateWithDataType(stationId: String, stationType: String, dataType: Int, thresholds: Seq[StationThreshold]): Int
}
