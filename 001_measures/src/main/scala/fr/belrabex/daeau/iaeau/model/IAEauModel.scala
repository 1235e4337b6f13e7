package fr.belrabex.daeau.iaeau.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json}

/** A prediction model of a station for a data type (`typeId`); `jobId` is the last job that ran it. */
case class IAEauModel(idModel: Int, typeId: Int, name: Option[String], modelType: Option[String], horizon: Option[Int], jobId: Option[Int])

object IAEauModel {
  implicit val format: Format[IAEauModel] = Json.format[IAEauModel]

  val parser: RowParser[IAEauModel] =
    get[Int]("idmodele") ~ get[Int]("typeid") ~ get[Option[String]]("nom") ~ get[Option[String]]("typemodele") ~
      get[Option[Int]]("horizon") ~ get[Option[Int]]("jobid") map {
      case idModel ~ typeId ~ name ~ modelType ~ horizon ~ jobId => IAEauModel(idModel, typeId, name, modelType, horizon, jobId)
    }
}
