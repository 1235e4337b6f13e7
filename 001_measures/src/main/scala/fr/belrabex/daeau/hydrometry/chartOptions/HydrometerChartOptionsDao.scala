package fr.belrabex.daeau.hydrometry.chartOptions

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormHydrometerChartOptionsDao])
trait HydrometerChartOptionsDao {

  def get(stationId: Int): Seq[HydrometerChartOptions]

  /** Replaces all the chart options of the station; gives the number stored. */
  def update(stationId: Int, options: Seq[HydrometerChartOptions]): Int
}
