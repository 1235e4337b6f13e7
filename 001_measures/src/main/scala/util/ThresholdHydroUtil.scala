package util

import fr.belrabex.daeau.station.threshold.StationThreshold

object ThresholdHydroUtil {
  /** The highest of the given thresholds (a station's for one data type) gives its name and colour; none without thresholds. */
  def getThresholdNameHydro(thresholds: Seq[StationThreshold]): (Option[String], Option[String]) =
    thresholds.maxByOption(_.value)(Ordering.Option(Ordering.Double.TotalOrdering))
      .map(t => (t.name, t.color)).getOrElse((None, None))
}
