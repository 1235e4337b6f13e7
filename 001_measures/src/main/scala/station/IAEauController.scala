/*
 * Answers JSON messages about prediction models and their predicted measures for hydrometry
 * stations. Each handler validates the message against one of the Reads fields below. If
 * validation fails, it returns a JSON error string with code 400; otherwise it calls IAEauModelDao
 * or PredMeasuresDao with the station type fixed to HYDROMETRY and serializes the result to a
 * String. launchModel also saves the model and then blocks on a RabbitMQ RPC that asks for a job
 * run. The user name given to the DAOs comes from the message body, not from the user parameter.
 */
package station

import javax.inject.Inject

import fr.belrabex.daeau.iaeau.dao.{IAEauModelDao, PredMeasuresDao}
import fr.belrabex.daeau.iaeau.model._
import fr.belrabex.rabbitmq.api.constant.JobRouting
import fr.belrabex.rabbitmq.util.{ErrorUtil, LogUtil, RabbitMQUtil}
import fr.belrabex.utils.CommonReadUtil.idReads
import fr.belrabex.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import fr.belrabex.utils.StationTypeUtil.HYDROMETRY
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsObject, JsPath, JsValue, Json, Reads}

import scala.concurrent.Await
import scala.concurrent.duration._

class IAEauController @Inject()(implicit logUtil : LogUtil,
                                iaEauModelDao: IAEauModelDao,
                                predMeasuresDao: PredMeasuresDao,
                                rabbitMQUtil: RabbitMQUtil) {

  /**
   * Needs "user", "id" and a "models" array; if any of them is missing or mistyped, the whole read
   * fails and setModels answers with the 400 error.
   */
  val setReads: Reads[(String, Int, Seq[IAEauModel])] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "id").read[Int] and
      (JsPath \ "models").read[Seq[IAEauModel]]
    ).tupled

  /**
   * Here the station id is read from "stationId", not "id" as in setReads. createModel,
   * updateModel, launchModel and deleteModel all share this shape.
   */
  val modelReads: Reads[(String, Int, IAEauModel)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "stationId").read[Int] and
      (JsPath \ "model").read[IAEauModel]
    ).tupled

  /**
   * Only hydroId is required. The five other fields give None when they are absent or null, so a
   * message with just a hydroId is valid.
   */
  val resultDatesRead: Reads[(Int, Option[Int], Option[String], Option[DateTime], Option[Boolean],
    Option[DateTime])] = (
    (JsPath \ "hydroId").read[Int] and
      (JsPath \ "modelId").readNullable[Int] and
      (JsPath \ "source").readNullable[String] and
      (JsPath \ "month").readNullable[DateTime] and
      (JsPath \ "prevSuccMode").readNullable[Boolean] and
      (JsPath \ "currentDate").readNullable[DateTime]
    ).tupled

  val modelResultsRead: Reads[(Int, Int, Option[Int], Option[String], Option[DateTime])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "typeId").read[Int] and
      (JsPath \ "modelId").readNullable[Int] and
      (JsPath \ "source").readNullable[String] and
      (JsPath \ "simulationDate").readNullable[DateTime]
    ).tupled

  /**
   * horizon is required while startDate and endDate are optional, so a request can leave the date
   * range open on either side.
   */
  val predWithHorizonRead: Reads[(Int, Option[Int], Option[String], Int, Option[DateTime], Option[DateTime])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "modelId").readNullable[Int] and
      (JsPath \ "source").readNullable[String] and
      (JsPath \ "horizon").read[Int] and
      (JsPath \ "startDate").readNullable[DateTime] and
      (JsPath \ "endDate").readNullable[DateTime]
    ).tupled

  def getModels(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val id =
      // The `return` inside the error lambda exits getModels itself, so the error JSON becomes the
      // method's result. The other handlers rely on the same pattern.
      message.validate(idReads).fold(
        error => return ErrorUtil.jsonError(s"Error in json input, $error", 400),
        id => id
      )

    Json.toJson(iaEauModelDao.getModels(id, HYDROMETRY)).toString()
  }

  def setModels(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val (username, id, models) =
      message.validate(setReads).fold(
        error => return ErrorUtil.jsonError(s"Error in json input, $error", 400),
        input => input
      )

    Json.obj(
      "update" -> iaEauModelDao.setModels(id, HYDROMETRY, models, username)
    ).toString()
  }

  def createModel(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val (username, idStation, model) =
      message.validate(modelReads).fold(
        error => return ErrorUtil.jsonError(s"Error in json input, $error", 400),
        input => input
      )

    // "insert" is a constant 1, and "id" is whatever the DAO insert returns for the new model.
    Json.obj(
      "id" -> iaEauModelDao.insert(idStation, HYDROMETRY, model, username),
      "insert" -> 1
    ).toString()
  }

  def updateModel(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val (username, idStation, model) =
      message.validate(modelReads).fold(
        error => return ErrorUtil.jsonError(s"Error in json input, $error", 400),
        input => input
      )
    Json.obj(
      "update" -> iaEauModelDao.update(idStation, HYDROMETRY, model, username)
    ).toString()
  }

  def launchModel(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Unlike the other handlers, this one returns both outcomes from the fold's two branches
    // instead of using an early `return`.
    message.validate(modelReads).fold(
      error => {
        ErrorUtil.jsonError(s"Error in json input, $error", 400)
      },
      modelRequest => {
        val (username, _, model) = modelRequest
        // The model, with the job id the caller gave it, is saved before the job is requested, so
        // the stored model already carries it when the RPC goes out. If the RPC then fails, that
        // update is not undone.
        iaEauModelDao.update(modelRequest._2, HYDROMETRY, model, username)

        // A model without a jobId makes the RPC carry -13 as its job id.
        val jobId: Int = model.jobId.getOrElse(-13)
        val jobinput: String = Json.obj(
          "id" -> jobId,
          "user" -> username
        ).toString()

        // Blocks the calling thread for up to five minutes. If no reply arrives in time,
        // Await.result throws a TimeoutException that escapes this method, where a bad input would
        // instead return the 400 JSON.
        val res: JsValue = Await.result(
          rabbitMQUtil.sendRPC(JobRouting.JOB_EXECUTE_RPC, jobinput),
          5.minutes)

        // Only a string "error" field in the reply counts as failure. It becomes a thrown
        // exception, and any other reply ends in {"update": 1}.
        if ((res \ "error").asOpt[String].isDefined)
          throw new Exception("Error while launching models calculation job : " +
            (res \ "error").asOpt[String].getOrElse(""))

        Json.obj(
          "update" -> 1
        ).toString()
      }
    )
  }

  def deleteModel(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The user name is read but dropped, because delete takes no author.
    val (_, idStation, model) =
      message.validate(modelReads).fold(
        error => return ErrorUtil.jsonError(s"Error in json input, $error", 400),
        id => id
      )
    Json.obj(
      "update" -> iaEauModelDao.delete(idStation, HYDROMETRY, model)
    ).toString()
  }

  def getModelResultDates(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val (hydroId, modelId, source, month, isPrevAndSucc, currentDate) =
      message.validate(resultDatesRead).fold(
        error => return ErrorUtil.jsonError(s"Error in json input, $error", 400),
        params => params
      )

    // The previous/next lookup runs only when prevSuccMode is true and currentDate is present. For
    // example, prevSuccMode true without currentDate falls back to getResultDates with month,
    // which may itself be None.
    if (isPrevAndSucc.contains(true) && currentDate.isDefined) {
      Json.toJson(predMeasuresDao.getPrevAndSuccDates(hydroId, modelId, source, HYDROMETRY, currentDate.get)).toString()
    } else {
      Json.toJson(predMeasuresDao.getResultDates(hydroId, modelId, source, HYDROMETRY, month)).toString()
    }
  }

  def getCalculatedMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val (id, typeId, modelId, source, simulationDate) =
      message.validate(modelResultsRead).fold(
        error => return ErrorUtil.jsonError(s"Error in json input $error", 400),
        params => params
      )

    Json.toJson(predMeasuresDao.getMeasures(id, typeId, HYDROMETRY, modelId = modelId, source = source,
      simulationDate = simulationDate)).toString()
  }

  def getPredMeasuresStats(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val id = message.validate(idReads).fold(
      error => return ErrorUtil.jsonError(s"Error in json input $error", 400),
      id => id
    )

    // A station without predicted measures returns an empty JSON array straight away, skipping the
    // model and stats queries.
    if(!predMeasuresDao.hasPredMeasures(id, HYDROMETRY))
      return "[]"

    val models = iaEauModelDao.getModels(id, HYDROMETRY)

    // For each stats row, the code makes three more DAO queries, keyed on that row's model id and
    // source and on its latest simulation date where the query takes a date.
    Json.toJson(predMeasuresDao.getPredStats(id, HYDROMETRY).map(x => {
      val dates = predMeasuresDao.getResultDates(id, x.idModel, Some(x.source), HYDROMETRY, Some(x.maxSimulationDate))
      val previous = predMeasuresDao.getPrevAndSuccDates(id, x.idModel, Some(x.source), HYDROMETRY, x.maxSimulationDate)
      // The model is None when the row has no idModel, or when that id is not among the station's
      // models loaded above.
      val model: Option[IAEauModel] = x.idModel.flatMap(m => models.find(_.idModel == m))
      val predPerfs = predMeasuresDao.getPredPerfs(id, x.typeId, HYDROMETRY, x.idModel, Some(x.source))

      // The cast needs the stats row to serialize as a JSON object. On a key clash, the added
      // fields win over the row's own. previousDate is the first entry of previous as epoch
      // milliseconds, and null when the list is empty or that entry is None. globalNote is the
      // value of the first perf named "globalNote".
      Json.toJson(x).asInstanceOf[JsObject] ++
        Json.obj(
          "dates" -> dates,
          "previousDate" -> previous.headOption.flatten.map(_.getMillis),
          "model" -> model,
          "globalNote" -> predPerfs.find(_.perfName == "globalNote").map(_.perfValue),
          "predPerfs" -> predPerfs
        )
    })).toString()
  }

  def getPredMeasuresWithHorizon(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val (id, modelId, source, horizon, startDate, endDate) = message.validate(predWithHorizonRead).fold(
      error => return ErrorUtil.jsonError(s"Error in json input $error", 400),
      input => input
    )

    // Every parsed field is passed through unchanged, and HYDROMETRY is inserted as the station
    // type.
    Json.toJson(predMeasuresDao.getMeasuresWithHorizon(
      id, modelId, source, HYDROMETRY, horizon, startDate, endDate)).toString
  }
}
