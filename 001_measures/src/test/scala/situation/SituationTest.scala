/*
 * Tests the situation services for stations 600 to 699: per station at a date, per station and
 * type, per day, key figures and thresholds. The lazy data seeds thresholds and measures placed at
 * hour offsets from 2026-03-01 midnight, and every test that reads them references data first. The
 * situation helper does this itself. The key-figure tests compare counts before and after their
 * own inserts, so other rows in the tables do not matter. The last test calls SituationDao
 * straight from the application injector.
 */
package situation

import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._
import testutil.Service

object SituationTest {
  /**
   * Epoch millis x hours after 2026-03-01 midnight; negative x goes back, so h(-1) is Feb 28 at
   * 23:00.
   */
  def h(x: Int): Long = new DateTime(2026, 3, 1, 0, 0).plusHours(x).getMillis
  /**
   * Each tuple is (station, type, hour offset, raw value, corrected value, status). The corrected
   * value is SQL text, "null" or a number, spliced into the insert as it stands.
   */
  lazy val data: Unit = Service.sql(Seq("delete from chroniques_hydro where codestation between 600 and 699",
    "delete from stations_hydro_seuils where codestation between 600 and 699",
    "insert into stations_hydro_seuils values (601, 'hydrometry', '4', 'low', 1.5, 'green'), (601, 'hydrometry', '4', 'high', 2.5, 'red'), " +
      "(601, 'hydrometry', '1', 'flood', 50, 'black'), (602, 'hydrometry', null, 'dflt', 3, 'blue'), (602, 'hydrometry', '1', 'other', null, 'grey')") ++
    Seq((601, 4, -1, 0.5, "null", 1), (601, 4, 10, 1.0, "null", 1), (601, 4, 32, 3.0, "3.5", 2), (601, 4, 42, 2.0, "null", 4), (601, 4, 84, 9.0, "null", 1),
      (601, 1, 24, 100.0, "null", 2), (602, 1, 24, 10.0, "null", 2), (602, 4, 12, 5.0, "null", 2), (602, 4, 54, 7.0, "6.5", 1)).map { case (s, t, x, v, c, st) =>
      s"""insert into chroniques_hydro (codestation, typeid, datemesure, codepoint, valeurmesure, valeurmesurecorrigee, statutmesure, qualificationmesure)
          values ($s, $t, timestamp '2026-03-01' + interval '$x hours', 1, $v, $c, $st, 1)""" }: _*)

  /**
   * Asks for the situation at h(71), which is Mar 3 at 23:00, and indexes the reply by hydroId.
   */
  def situation(dataType: Int): Map[Int, JsObject] = { data
    Service.call("HYDROLOGICAL_SITUATION_STATIONS", Json.obj("date" -> h(71), "user" -> "X", "hydroIds" -> Seq(601, 602), "dataType" -> dataType))
      .as[Seq[JsObject]].map(o => (o \ "hydroId").as[Int] -> o).toMap }

  /**
   * Keeps only the first entry of the reply and parses its value string as an Int.
   */
  def figure(key: String): (String, Int) = Service.call(key).as[Seq[JsObject]].map(o => ((o \ "title").as[String], (o \ "value").as[String].toInt)).head
}

class SituationTest {
  import SituationTest._

  /**
   * Station 601 type 4 up to h(71) has values 0.5, 1.0, 3.0 and 2.0; h(84) is too late. Min, max
   * and average use the raw values: (0.5+1+3+2)/4 = 1.625. For 602 the last value is 6.5, the
   * corrected value of the h(54) measure, while max stays at the raw 7.
   */
  @Test def stationsSituationUpToTheDate(): Unit = {
    val s = situation(4)
    assertEquals(Json.obj("hydroId" -> 601, "startDate" -> h(-1), "endDate" -> h(42), "min" -> 0.5, "max" -> 3, "average" -> 1.625, "nbMeasures" -> 4,
      "value" -> 2, "status" -> 4, "qualification" -> 1, "threshold" -> "high", "color" -> "red"), s(601))
    assertEquals(Json.obj("hydroId" -> 602, "startDate" -> h(12), "endDate" -> h(54), "min" -> 5, "max" -> 7, "average" -> 6, "nbMeasures" -> 2,
      "value" -> 6.5, "status" -> 1, "qualification" -> 1), s(602))
  }

  /**
   * With no date bound, h(84) is included, giving five measures for 601 type 4. For 602 type 4
   * both lastValue and maxMeasure are 6.5, the corrected value, although the raw value is 7.
   */
  @Test def measuresSituationPerStationAndType(): Unit = { data
    val r = Service.call("HYDROLOGICAL_SITUATION_READ", Json.obj("ids" -> Seq(601, 602))).as[Seq[JsObject]]
      .map(o => ((o \ "hydroId").as[Int], (o \ "typeId").as[Int]) -> o).toMap
    assertEquals(Set((601, 4), (601, 1), (602, 4), (602, 1)), r.keySet)
    assertEquals(Json.obj("hydroId" -> 601, "typeId" -> 4, "minDate" -> h(-1), "maxDate" -> h(84), "nbMeasures" -> 5, "lastDate" -> h(84), "lastValue" -> 9,
      "minMeasureDate" -> h(-1), "minMeasure" -> 0.5, "maxMeasureDate" -> h(84), "maxMeasure" -> 9), r((601, 4)))
    assertEquals(Seq(6.5, 6.5), Seq("lastValue", "maxMeasure").map(k => (r((602, 4)) \ k).as[Double]))
    assertEquals(Json.arr(), Service.call("HYDROLOGICAL_SITUATION_READ", Json.obj("ids" -> Json.arr())))
  }

  /**
   * From h(58) back two days covers Mar 1 to Mar 3, so 601's h(-1) is left out. Mar 2 holds
   * statuses 2 and 4, giving status 4 with count 2. Days without measures are omitted, and station
   * 609 has an empty list.
   */
  @Test def daysSituationCountsAndHighestStatusPerDay(): Unit = { data
    def d(day: Int, status: Int, count: Int) = Json.obj("date" -> h(24 * day), "status" -> status, "count" -> count)
    assertEquals(Json.arr(Json.obj("id" -> 601, "measures" -> Json.arr(d(0, 1, 1), d(1, 4, 2))), Json.obj("id" -> 602, "measures" -> Json.arr(d(0, 2, 1), d(2, 1, 1))),
      Json.obj("id" -> 609, "measures" -> Json.arr())), Service.call("HYDROLOGICAL_SITUATION_DAYS",
      Json.obj("date" -> h(58), "nbDays" -> 2, "user" -> "X", "hydroIds" -> Seq(601, 602, 609), "dataType" -> 4)))
  }

  /**
   * Station 603 is cleared first, so before does not already include the three rows this test
   * inserts.
   */
  @Test def keyFiguresCountTheMeasures(): Unit = {
    Service.sql("delete from chroniques_hydro where codestation = 603")
    val (_, before) = figure("HYDROMETRY_KEYFIGURE_ALL_READ")
    Service.sql("insert into chroniques_hydro (codestation, typeid, datemesure, codepoint) select 603, 4, timestamp '2026-03-01' + n * interval '1 day', 1 from generate_series(1, 3) n")
    assertEquals(("measures", before + 3), figure("HYDROMETRY_KEYFIGURE_ALL_READ"))
  }

  /**
   * The id and station range is cleared first, so reruns do not hit a duplicate id 601 or 602.
   */
  @Test def observatoryCountsTheObservations(): Unit = {
    Service.sql("delete from hydro_observations where id between 600 and 699 or codestation between 600 and 699")
    val (_, before) = figure("HYDROLOGICAL_OBSERVATORY_ALL_READ")
    Service.sql("insert into hydro_observations (id, codestation, dateobservation, typeobservation, codeobservation) values (601, 601, '2026-03-01', 1, 1), (602, 602, '2026-03-02', 1, 2)")
    assertEquals(("observations", before + 2), figure("HYDROLOGICAL_OBSERVATORY_ALL_READ"))
  }

  /**
   * Each message lacks exactly one field, and the error message must name that field.
   */
  @Test def aMissingFieldAnswersItsError(): Unit =
    Seq(("HYDROLOGICAL_SITUATION_STATIONS", Json.obj("date" -> 0, "user" -> "X", "hydroIds" -> Seq(601)), "dataType"),
      ("HYDROLOGICAL_SITUATION_DAYS", Json.obj("date" -> 0, "user" -> "X", "hydroIds" -> Seq(601), "dataType" -> 4), "nbDays"),
      ("HYDROLOGICAL_SITUATION_READ", Json.obj(), "ids")).foreach { case (key, message, field) =>
      val r = Service.call(key, message)
      assertTrue((r \ "error").isDefined && (r \ "message").as[String].contains(field), r.toString)
    }

  // the highest threshold of the station for the data type; untyped ones count for type 1
  @Test def thresholdIsTheHighestOfTheStationForTheType(): Unit = {
    // Station 602 also has a type 1 threshold 'other', but its value is null and it is not the one
    // returned.
    val s = situation(1)
    assertEquals(Seq(("flood", "black"), ("dflt", "blue")), Seq(601, 602).map(i => ((s(i) \ "threshold").as[String], (s(i) \ "color").as[String])))
  }

  /**
   * Status 2 and above leaves 601 with h(32) and h(42), so the value is the raw 2.0. For 602 only
   * h(12) is kept, because h(54) has status 1. Passing Some(false) must give the same result as
   * passing None.
   */
  @Test def validOnlyKeepsMeasuresOfStatusTwoAndMore(): Unit = { data
    val dao = Service.app.injector.instanceOf[SituationDao]
    def at(v: Option[Boolean]) = dao.getHydroSituation(Seq(601, 602), new DateTime(h(71)), Nil, 4, v)
      .map(s => s.hydroId -> (s.nbMeasures, s.startDate.map(_.getMillis), s.value)).toMap
    assertEquals(Map(601 -> (2L, Some(h(32)), Some(2.0)), 602 -> (1L, Some(h(12)), Some(5.0))), at(Some(true)))
    assertEquals(at(None), at(Some(false)))
  }
}
