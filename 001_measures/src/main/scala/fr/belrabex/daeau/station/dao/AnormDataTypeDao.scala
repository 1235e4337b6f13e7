/*
 * Reads the data type settings of a project from parametrage_data, ordered by id. The hydrometry
 * types are those of project SIH.
 */
package fr.belrabex.daeau.station.dao

import anorm._
import fr.belrabex.daeau.station.itf.DataTypeDao
import fr.belrabex.daeau.station.model.DataType
import javax.inject.Inject
import play.api.db.Database

class AnormDataTypeDao @Inject()(database: Database) extends DataTypeDao {

  override def getHydroDataTypes: Seq[DataType] = getDataTypesByProject("SIH")

  override def getDataTypesByProject(project: String): Seq[DataType] = database.withConnection { implicit c =>
    SQL"select * from parametrage_data where projet = $project order by id".as(DataType.parser.*)
  }
}
