/*
 * Reads module settings from parametres_sieau: either one value converted to an integer, or every
 * row sorted by module then name.
 */
package fr.belrabex.daeau.administration.itf

import anorm.SqlParser.scalar
import anorm._
import fr.belrabex.daeau.administration.model.SieauParameter
import javax.inject.Inject
import play.api.db.Database

class AnormSieauParametersDao @Inject()(database: Database) extends SieauParametersDao {

  override def getInt(name: String, module: String): Option[Int] = database.withConnection { implicit c =>
    // Two Option layers are flattened, so no row and a null valeur both give None. Text that
    // toIntOption rejects, such as "12a", also gives None.
    SQL"select valeur from parametres_sieau where parametre = $name and module = $module"
      .as(scalar[Option[String]].singleOpt).flatten.flatMap(_.toIntOption)
  }

  override def getAll(): Seq[SieauParameter] = database.withConnection { implicit c =>
    SQL"select parametre, module, valeur from parametres_sieau order by module, parametre".as(SieauParameter.parser.*)
  }
}
