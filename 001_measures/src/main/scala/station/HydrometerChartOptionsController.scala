/*
 * Reads and updates the chart options of a hydrometer through its DAO, answering JSON strings.
 */
package station

import javax.inject.Inject

import fr.belrabex.daeau.hydrometry.chartOptions.{HydrometerChartOptions, HydrometerChartOptionsDao}
import fr.belrabex.rabbitmq.util.ErrorUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._

class HydrometerChartOptionsController @Inject()(hydrometerChartOptionsDao: HydrometerChartOptionsDao) {

  /**
   * The update input: {"id": station, "options": [...]}.
   */
  val chartOptionsInputRead: Reads[(Int, Seq[HydrometerChartOptions])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "options").read[Seq[HydrometerChartOptions]]
    ).tupled

  def getHydrometerChartOptions(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Invalid input yields a 400 error whose message holds the validation errors; otherwise the
    // DAO result for the id is serialised.
    message.validate(HydrometerChartOptions.hydrometerChartOptionsRead).fold(
      error => ErrorUtil.jsonError(s"Error in json input, $error", 400),
      id => Json.toJson(hydrometerChartOptionsDao.get(id)).toString
    )

  def updateHydrometerChartOptions(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The reply wraps whatever the DAO update returns under "update"; a bad id or option list
    // gives the same 400 as above.
    message.validate(chartOptionsInputRead).fold(
      error => ErrorUtil.jsonError(s"Error in json input, $error", 400),
      { case (id, options) => Json.obj("update" -> hydrometerChartOptionsDao.update(id, options)).toString }
    )
}
