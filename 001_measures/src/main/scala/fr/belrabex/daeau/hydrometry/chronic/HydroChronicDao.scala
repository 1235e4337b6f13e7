package fr.belrabex.daeau.hydrometry.chronic

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.piezometry.domain.ValidationSelectFilter
import fr.belrabex.daeau.piezometry.model.measure.DataTypeStatistics
import fr.belrabex.daeau.station.domain.MeasuresParams
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormHydroChronicDao])
trait HydroChronicDao {
  /** The measures of the station and type that pass the params' filters, by date then point. */
  def getMeasures(params: MeasuresParams): Seq[HydroChronicMeasure]
  def getMeasuresStats(id: Int): Seq[DataTypeStatistics]
  /** Updates the measures found (raw value kept, value stored as the corrected one), inserts the others: (inserted, updated). */
  def updateMeasures(measures: Seq[HydroChronicMeasureInput], user: String): (Int, Int)
  def purgeMeasures(id: Int, startDate: DateTime, endDate: DateTime, dataType: Int, codepoint: Int, selectFilters: ValidationSelectFilter): Int
  def deleteMeasures(measures: Seq[HydroChronicMeasureInput]): Int
  /** Drops the corrected value and puts the status back to 1 (raw). */
  def resetMeasures(id: Int, startDate: DateTime, endDate: DateTime, dataType: Int, codepoint: Int, user: String,
                    selectFilters: ValidationSelectFilter): Int
  def getLastMeasure(id: Int, dataType: Int, startDate: Option[DateTime], endDate: Option[DateTime], validOnly: Option[Boolean]): Option[HydroChronicMeasure]
  /** The station's measures from its last measure's date back nbOccurence times the occurence ("day", "month", "year"...). */
  def getHydroLinkedMeasures(id: Int, occurence: String, nbOccurence: Int): Seq[HydroChronicMeasure]
}
