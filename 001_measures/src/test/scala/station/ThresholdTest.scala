/*
 * Checks the hydrometry threshold and chart-option jobs end to end, by calling each job through
 * the broker and then reading the tables back over JDBC. A shared lazy setup seeds stations 200 to
 * 203 once per JVM, and each test works on its own station, so the tests do not depend on their
 * order. Station 249 is cleared and never inserted, so it serves as a station with no data. The
 * write tests check both the job's count reply and the rows that end up stored.
 */
package station

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsValue, Json}
import testutil.Service

object ThresholdTest {
  /**
   * Joins each row's columns with "|", so an SQL null shows up as the text "null".
   */
  def rows(query: String): Seq[String] = Service.db.withConnection { c =>
    val r = c.createStatement().executeQuery(query)
    // The cursor moves on in takeWhile, and toList reads every row before withConnection closes
    // the connection; a lazy iterator would be read after the close.
    Iterator.continually(r).takeWhile(_.next()).map(r => (1 to r.getMetaData.getColumnCount).map(r.getString).mkString("|")).toList
  }
  /**
   * JUnit builds a new instance for each test, but a lazy val runs only once, so the seed rows are
   * written once. Station 200 holds three hydrometry thresholds, 201 adds a piezometry row, 202
   * holds old rows to be replaced, and 203 mixes types 4 and 5.
   */
  lazy val setup: Unit = Service.sql(
    "delete from stations_hydro_seuils where codestation between 200 and 249",
    "delete from stations_hydro_options_graphique where codestation between 200 and 249",
    "delete from stations_hydro where codestation between 200 and 249",
    "insert into stations_hydro (codestation, nom) values (200, 'T0'), (201, 'T1'), (202, 'T2'), (203, 'T3')",
    """insert into stations_hydro_seuils (codestation, typestation, type, nom, valeur, couleur) values
      (200, 'hydrometry', '5', 'flood', 10, 'black'), (200, 'hydrometry', '4', 'high', 3, 'blue'), (200, 'hydrometry', '4', 'low', 1.5, 'red'),
      (201, 'hydrometry', '4', 'T1', 2, 'green'), (201, 'piezometry', '4', 'piezo', 2, 'green'),
      (202, 'hydrometry', '4', 'old4', 1, 'red'), (202, 'hydrometry', '5', 'old5', 1, 'red'),
      (203, 'hydrometry', '4', 'a', 1, 'red'), (203, 'hydrometry', '4', 'b', 2, 'red'), (203, 'hydrometry', '5', 'kept', 3, 'red')""",
    "insert into stations_hydro_options_graphique values (200, 5, null, 50, 5), (200, 4, 0, 10, 1), (202, 4, 0, 1, 1)")
  /**
   * The JSON shape that the read jobs return for one threshold; id carries the station code and
   * dataType the type column as text.
   */
  def threshold(id: Int, name: String, value: Double, color: String, dataType: String): JsValue =
    Json.obj("id" -> id, "name" -> name, "value" -> value, "color" -> color, "dataType" -> dataType)
}

class ThresholdTest {
  import ThresholdTest._
  // Touching the lazy val makes the seeding happen before the first test of the class.
  setup

  @Test def readGivesTheStationsThresholdsOr404(): Unit = {
    // The rows come back as low, high, flood, which is not their insertion order. Station 249 has
    // no rows, so the job answers with error 404.
    assertEquals(Json.arr(threshold(200, "low", 1.5, "red", "4"), threshold(200, "high", 3, "blue", "4"), threshold(200, "flood", 10, "black", "5")),
      Service.call("HYDROLOGICAL_STATION_THRESHOLD_READ", Json.obj("id" -> 200)))
    assertEquals(Json.obj("error" -> 404), Service.call("HYDROLOGICAL_STATION_THRESHOLD_READ", Json.obj("id" -> 249)))
  }

  /**
   * Station 201's piezometry row is left out, so only its hydrometry "T1" comes after station
   * 200's three thresholds.
   */
  @Test def allReadGivesEveryHydrometryThreshold(): Unit = assertEquals(Seq("low", "high", "flood", "T1"),
    Service.call("HYDROLOGICAL_STATION_THRESHOLD_ALL_READ").as[Seq[JsValue]]
      .filter(t => Set(200, 201).contains((t \ "id").as[Int])).map(t => (t \ "name").as[String]))

  @Test def updateReplacesAllTheStationsThresholds(): Unit = {
    // Both old rows of 202 are replaced. The incoming id 0 is ignored and the rows are stored
    // under 202, and the second threshold has only a name.
    assertEquals(Json.obj("update" -> 2, "insert" -> 0, "delete" -> 0), Service.call("HYDROLOGICAL_STATION_THRESHOLD_UPDATE",
      Json.obj("id" -> 202, "thresholds" -> Json.arr(threshold(0, "n", 4, "blue", "6"), Json.obj("name" -> "m")))))
    // Fields absent from the JSON are stored as null, and typestation is set to hydrometry.
    assertEquals(Seq("hydrometry|null|m|null|null", "hydrometry|6|n|4|blue"),
      rows("select typestation, type, nom, valeur, couleur from stations_hydro_seuils where codestation = 202 order by nom"))
    // A request without thresholds is answered with 400.
    assertEquals(400, (Service.call("HYDROLOGICAL_STATION_THRESHOLD_UPDATE", Json.obj("id" -> 202)) \ "error").as[Int])
  }

  @Test def dataTypeUpdateReplacesOnlyThatTypesThresholds(): Unit = {
    // The request sends dataType as the number 4, yet it matches the text type '4'. The rows a and
    // b are replaced by c.
    assertEquals(Json.obj("update" -> 1, "insert" -> 0, "delete" -> 0), Service.call("HYDROLOGICAL_STATION_THRESHOLD_DATATYPE_UPDATE",
      Json.obj("id" -> 203, "dataType" -> 4, "thresholds" -> Json.arr(Json.obj("name" -> "c", "value" -> 5)))))
    // The type 5 row "kept" is left untouched.
    assertEquals(Seq("4|c|5", "5|kept|3"), rows("select type, nom, valeur from stations_hydro_seuils where codestation = 203 order by type"))
    // Leaving out dataType gives 400, even with an empty thresholds array.
    assertEquals(400, (Service.call("HYDROLOGICAL_STATION_THRESHOLD_DATATYPE_UPDATE", Json.obj("id" -> 203, "thresholds" -> Json.arr())) \ "error").as[Int])
  }

  @Test def optionsReadGivesTheStationsOptionsPerDataType(): Unit = {
    // Rows are sorted by dataType. The null minimum of type 5 leaves that key out of the JSON
    // instead of writing null.
    assertEquals(Json.arr(Json.obj("dataType" -> 4, "minimum" -> 0, "maximum" -> 10, "interval" -> 1), Json.obj("dataType" -> 5, "maximum" -> 50, "interval" -> 5)),
      Service.call("HYDROLOGICAL_OPTIONS_READ", Json.obj("id" -> 200)))
    // A request without an id gives 400.
    assertEquals(400, (Service.call("HYDROLOGICAL_OPTIONS_READ") \ "error").as[Int])
  }

  @Test def optionsUpdateReplacesTheStationsOptions(): Unit = {
    // The reply counts the two options written. Station 202's earlier type 4 row disappears, as
    // the next check shows.
    assertEquals(Json.obj("update" -> 2), Service.call("HYDROLOGICAL_OPTIONS_UPDATE",
      Json.obj("id" -> 202, "options" -> Json.arr(Json.obj("dataType" -> 5, "minimum" -> 1), Json.obj("dataType" -> 6, "maximum" -> 2, "interval" -> 0.5)))))
    assertEquals(Seq("5|1|null|null", "6|null|2|0.5"),
      rows("select typedonnee, minimum, maximum, intervalle from stations_hydro_options_graphique where codestation = 202 order by typedonnee"))
  }
}
