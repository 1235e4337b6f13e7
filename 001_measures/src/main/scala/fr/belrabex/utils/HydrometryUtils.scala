package fr.belrabex.utils

import fr.belrabex.daeau.administration.itf.SieauParametersDao
import fr.belrabex.daeau.hydrometry.chronic.{HydroChronicDao, HydroChronicMeasure}
import fr.belrabex.daeau.station.domain.MeasuresParams

object HydrometryUtils {

  /**
   * The measures of params.stationId and params.dataType, by date then point. The database keeps those dated within
   * startDate/endDate, within calculationStartDate/calculationEndDate and within startEnveloppe/endEnveloppe (each bound
   * inclusive, a missing one ignored), of status 2 or more when validOnly is true, whose qualification and status are in
   * the lists (a missing or empty list keeps all) and of point codepoint when given. groupFunc "max", "min", "average" or
   * "sum" (any other value: none) replaces the measures of a day by one dated at its start, of that aggregate of their
   * values, with only the value set. Measures at one date (or day, when aggregated) are kept apart by point unless
   * distinctByCodePoint is false (missing, it is the inputs' default, true); then they make one, of the lowest point: its
   * measure, or the aggregate over all points. No setting is read: sieauParametersDao is unused.
   */
  def getHydroMeasures(params: MeasuresParams, hydroChronicDao: HydroChronicDao, sieauParametersDao: SieauParametersDao): Seq[HydroChronicMeasure] = {
    val aggregate: Option[Seq[Double] => Double] = params.groupFunc.collect {
      case "max" => _.max
      case "min" => _.min
      case "average" => values => values.sum / values.size
      case "sum" => _.sum
    }
    val measures = hydroChronicDao.getMeasures(params)
    val groups = measures.groupBy(m => (if (aggregate.isDefined) m.date.withTimeAtStartOfDay else m.date,
      if (!params.distinctByCodePoint.contains(false)) m.codepoint else 0))
    groups.toSeq.sortBy { case ((date, point), _) => (date.getMillis, point) }.map { case ((date, _), group) =>
      aggregate.fold(group.minBy(_.codepoint)) { f =>
        val values = group.flatMap(_.value)
        HydroChronicMeasure(params.stationId, params.dataType, date, None, if (values.isEmpty) None else Some(f(values)),
          None, None, None, None, None, None, None, None, None, None, None, None, group.map(_.codepoint).min)
      }
    }
  }
}
