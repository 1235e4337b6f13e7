package fr.belrabex.daeau.station.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.station.dao.AnormDataTypeDao
import fr.belrabex.daeau.station.model.DataType

@ImplementedBy(classOf[AnormDataTypeDao])
trait DataTypeDao {
  /** The data types of the hydrometry project (SIH). */
  def getHydroDataTypes: Seq[DataType]

  def getDataTypesByProject(project: String): Seq[DataType]
}
