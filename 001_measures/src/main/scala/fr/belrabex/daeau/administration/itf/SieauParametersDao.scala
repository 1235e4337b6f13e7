package fr.belrabex.daeau.administration.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.administration.model.SieauParameter

@ImplementedBy(classOf[AnormSieauParametersDao])
trait SieauParametersDao {
  /** The value of the setting as an integer; None when it is missing or not an integer. */
  def getInt(name: String, module: String): Option[Int]
  def getAll(): Seq[SieauParameter]
}
