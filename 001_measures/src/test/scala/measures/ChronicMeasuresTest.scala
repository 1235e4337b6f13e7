/*
 * Runs the chronic measure RPC calls against a real database. The data fixture seeds stations 400
 * and 401 once, and the write tests use stations 402–405, which ins empties first. Replies are
 * compared as JSON, and stored rows as compact strings built by rows.
 */
package measures

import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._
import testutil.Service

object ChronicMeasuresTest {
  /**
   * Epoch milliseconds of day d at hour h of the test month in the JVM default zone, compared with
   * the text times that ins writes.
   */
  def t(d: Int, h: Int): Long = new DateTime(2024, 1, d, h, 0).getMillis
  def one(sql: String): String = Service.db.withConnection { c => val r = c.createStatement().executeQuery(sql); r.next(); r.getString(1) }
  /**
   * Each row becomes type:point:day:raw:corrected:status, with a null printed as empty, so
   * "4:1:2:3::1" is type 4, point 1, day 2, raw 3, no correction, status 1.
   */
  def rows(st: Int): String = one(s"select string_agg(format('%s:%s:%s:%s:%s:%s', typeid, codepoint, extract(day from datemesure), valeurmesure, valeurmesurecorrigee, statutmesure), ',' order by datemesure, typeid, codepoint) from chroniques_hydro where codestation = $st")
  // (type, point, day, hour, raw, corrected, status, qualification)
  def ins(st: Int, rs: (Int, Int, Int, Int, Double, String, Int, Int)*): Unit = Service.sql(s"delete from chroniques_hydro where codestation = $st" +:
    rs.map { case (ty, p, d, h, raw, corr, s, q) => s"insert into chroniques_hydro (codestation, typeid, codepoint, datemesure, valeurmesure, valeurmesurecorrigee, statutmesure, qualificationmesure, pointinitial) values ($st, $ty, $p, '2024-01-$d $h:00', $raw, $corr, $s, $q, $p)" }: _*)
  /**
   * Station 400, type 4: day 1 at 6h has point 1 = 1 and point 2 = 10, and day 1 at 18h has point
   * 1 raw 3 corrected to 4 with status 2. Day 2 has 5 (status 3, qualification 2), day 3 has point
   * 2 = 20 (status 2). Type 7 has 100 on day 2.
   */
  lazy val data: Unit = {
    Service.sql("delete from chroniques_hydro where codestation between 400 and 499", "delete from stations_hydro where codestation between 400 and 499",
      "delete from stations_hydro_seuils where codestation between 400 and 499", "delete from cms_modeles_stations where datatypeid between 400 and 499",
      "insert into stations_hydro (codestation, codehydro) values (400, 'M400'), (401, 'M401')",
      "insert into stations_hydro_seuils (codestation, typestation, type) values (400, 'hydrometry', '7'), (400, 'hydrometry', '45')",
      "insert into cms_modeles_stations values (4, 498)")
    ins(400, (4, 1, 1, 6, 1, "null", 1, 1), (4, 2, 1, 6, 10, "null", 1, 1), (4, 1, 1, 18, 3, "4", 2, 1), (4, 1, 2, 6, 5, "null", 3, 2),
      (4, 2, 3, 6, 20, "null", 2, 2), (7, 1, 2, 12, 100, "null", 1, 1))
    ins(401, (4, 1, 1, 6, 7, "null", 2, 1), (4, 1, 4, 6, 8, "null", 1, 1))
  }
  /**
   * Fields of m replace stationId 400 and dataType 4, which lets a test send dataType null.
   */
  def measures(m: JsObject): JsValue = { data; Service.call("HYDROLOGICAL_CHRONIC_MEASURES", Json.obj("stationId" -> 400, "dataType" -> 4) ++ m) }
  /**
   * Keeps the second element of each array reply, the value.
   */
  def values(js: JsValue): Seq[Double] = js.as[Seq[JsArray]].map(_(1).as[Double])
  def fields(js: JsValue, k: String*): Seq[Seq[JsValue]] = js.as[Seq[JsObject]].map(o => k.map(o(_)))
}

class ChronicMeasuresTest {
  import ChronicMeasuresTest._

  @Test def measuresLightAndChartForm(): Unit = {
    // Each array is date, value, point, status, qualification, ordered by date then point; the 18h
    // measure shows its corrected 4 instead of its raw 3.
    assertEquals(Json.arr(Json.arr(t(1, 6), 1, 1, 1, 1), Json.arr(t(1, 6), 10, 2, 1, 1), Json.arr(t(1, 18), 4, 1, 2, 1),
      Json.arr(t(2, 6), 5, 1, 3, 2), Json.arr(t(3, 6), 20, 2, 2, 2)), measures(Json.obj()))
    // Chart mode adds two trailing elements, here 1 and 400.
    assertEquals(Json.arr(t(2, 6), 5, 1, 3, 2, 1, 400), measures(Json.obj("chartMode" -> true, "startDate" -> t(2, 0), "endDate" -> t(2, 23))).apply(0))
    assertEquals(JsNumber(400), (measures(Json.obj("dataType" -> JsNull)) \ "error").get)
  }

  @Test def measuresFilters(): Unit = {
    def v(m: (String, Json.JsValueWrapper)*) = values(measures(Json.obj(m: _*)))
    // Both bounds are inclusive: the 6h measure of day 2 is kept.
    assertEquals(Seq(4.0, 5), v("startDate" -> t(1, 12), "endDate" -> t(2, 6)))
    assertEquals(Seq(5.0, 20), v("calculationStartDate" -> t(2, 0)))
    assertEquals(Seq(1.0, 10), v("calculationEndDate" -> t(1, 12)))
    assertEquals(Seq(4.0, 5), v("startEnveloppe" -> t(1, 12), "endEnveloppe" -> t(2, 12)))
    // Status 2 or more keeps 4 (status 2), 5 (status 3) and 20 (status 2).
    assertEquals(Seq(4.0, 5, 20), v("validOnly" -> true))
    assertEquals(Seq(5.0, 20), v("qualifications" -> Seq(2)))
    assertEquals(Seq(1.0, 10), v("status" -> Seq(1)))
    assertEquals(Seq(10.0, 20), v("codepoint" -> 2))
    // At day 1 6h, points 1 and 2 merge into the lowest point's measure, value 1, so 10
    // disappears.
    assertEquals(Seq(1.0, 4, 5, 20), v("distinctByCodePoint" -> false))
  }

  @Test def measuresDailyAggregate(): Unit = {
    // Per day and point, max over day 1 gives 4 for point 1 (1 and 4) and 10 for point 2; each
    // result is dated at the day start, with status and qualification null.
    assertEquals(Json.arr(Json.arr(t(1, 0), 4, 1, JsNull, JsNull), Json.arr(t(1, 0), 10, 2, JsNull, JsNull)),
      measures(Json.obj("groupFunc" -> "max", "endDate" -> t(1, 23))))
    // Without point separation, day 1 pools 1, 10 and 4: sum 15, min 1, average 15 / 3 = 5.
    assertEquals(Seq(15.0, 5, 20), values(measures(Json.obj("groupFunc" -> "sum", "distinctByCodePoint" -> false))))
    assertEquals(Seq(1.0, 5, 20), values(measures(Json.obj("groupFunc" -> "min", "distinctByCodePoint" -> false))))
    assertEquals(Seq(5.0, 5, 20), values(measures(Json.obj("groupFunc" -> "average", "distinctByCodePoint" -> false))))
  }

  @Test def stationsMeasuresInTheirOrder(): Unit = { data
    // The stations follow the given order, 401 before 400, and each station's measures keep their
    // date order.
    assertEquals(Seq(7.0, 8, 1, 10, 4, 5, 20), values(Service.call("HYDROLOGICAL_STATIONS_CHRONIC_MEASURES", Json.obj("stationIds" -> Seq(401, 400), "dataType" -> 4))))
  }

  @Test def statsPerDataType(): Unit = { data
    // Type 4 spans day 1 6h to day 3 6h with 5 measures; type 7 has its single measure.
    assertEquals(Json.arr(Json.obj("dataType" -> 4, "startDate" -> t(1, 6), "endDate" -> t(3, 6), "countTotal" -> 5),
      Json.obj("dataType" -> 7, "startDate" -> t(2, 12), "endDate" -> t(2, 12), "countTotal" -> 1)), Service.call("HYDROLOGICAL_CHRONIC_STATS", Json.obj("id" -> 400)))
  }

  @Test def lastMeasureOfEachStation(): Unit = { data
    def last(m: JsObject) = fields(Service.call("HYDROLOGICAL_CHRONIC_LAST_MEASURES", Json.obj("ids" -> Seq(400, 401, 499), "dataType" -> 4) ++ m), "hydroId", "value")
    // 499 has no measures and is absent; 401's latest is 8, but validOnly skips it (status 1) and
    // falls back to 7 (status 2).
    assertEquals(Seq(Seq(JsNumber(400), JsNumber(20)), Seq(JsNumber(401), JsNumber(8))), last(Json.obj()))
    assertEquals(Seq(Seq(JsNumber(400), JsNumber(20)), Seq(JsNumber(401), JsNumber(7))), last(Json.obj("validOnly" -> true)))
  }

  @Test def situationLastMeasuresOfThresholdTypesHeightAndFlow(): Unit = { data
    def last(m: JsObject) = fields(Service.call("HYDROLOGICAL_SITUATION_LAST_MEASURES", Json.obj("ids" -> Seq(400)) ++ m), "dataType", "value").map(_.map(_.as[Double]))
    assertEquals(Seq(Seq(4.0, 20), Seq(7.0, 100)), last(Json.obj()))
    // With a date, a measure exactly at that date is left out: 20 at day 3 6h drops, and type 4
    // falls back to 5.
    assertEquals(Seq(Seq(7.0, 100), Seq(4.0, 5)), last(Json.obj("date" -> t(3, 6))))
  }

  @Test def createOrUpdateMeasures(): Unit = {
    ins(402, (4, 1, 1, 6, 1, "null", 1, 1))
    val ms = Seq(Json.obj("hydroId" -> 402, "dataType" -> 4, "date" -> t(1, 6), "codepoint" -> 1, "value" -> 2, "status" -> 2),
      Json.obj("hydroId" -> 402, "dataType" -> 4, "date" -> t(2, 6), "codepoint" -> 1, "value" -> 3, "status" -> 1))
    assertEquals(Json.obj("update" -> 1, "insert" -> 1, "delete" -> 0),
      Service.call("HYDROLOGICAL_CHRONIC_MEASURES_CREATE_OR_UPDATE", Json.obj("user" -> "Mtest", "hydroChronicMeasure" -> ms)))
    // The existing day 1 row takes the new value and status, day 2 is inserted, and neither has a
    // corrected value.
    assertEquals("4:1:1:1:2:2,4:1:2:3::1", rows(402))
  }

  /**
   * Period from day 1 0h to day 2 23h, type 4, point 1, with selectFilters narrowing the rows.
   */
  def period(id: Int, filters: JsObject) = Json.obj("id" -> id, "startDate" -> t(1, 0), "endDate" -> t(2, 23), "dataType" -> 4, "codepoint" -> 1, "user" -> "Mtest", "selectFilters" -> filters)

  @Test def purgeMeasures(): Unit = {
    ins(403, (4, 1, 1, 6, 1, "null", 1, 1), (4, 2, 1, 6, 2, "null", 1, 1), (7, 1, 1, 6, 3, "null", 1, 1), (4, 1, 2, 6, 4, "null", 2, 1), (4, 1, 3, 6, 5, "null", 1, 1))
    assertEquals(Json.obj("update" -> 0, "insert" -> 0, "delete" -> 1), Service.call("HYDROLOGICAL_PURGE_MEASURES", period(403, Json.obj("status" -> Seq(1)))))
    // Only day 1's type 4, point 1, status 1 row goes; point 2, type 7, status 2 on day 2, and day
    // 3 outside the period all stay.
    assertEquals("4:2:1:2::1,7:1:1:3::1,4:1:2:4::2,4:1:3:5::1", rows(403))
  }

  @Test def resetMeasures(): Unit = {
    ins(404, (4, 1, 1, 6, 1, "2", 3, 2), (4, 1, 2, 6, 5, "6", 2, 1), (4, 1, 3, 6, 7, "8", 3, 2))
    assertEquals(Json.obj("update" -> 0, "insert" -> 1, "delete" -> 0), Service.call("HYDROLOGICAL_RESET_MEASURES", period(404, Json.obj("qualifications" -> Seq(2)))))
    // Only day 1 matches qualification 2 within the period; its correction is cleared and its
    // status set to 1, and the reply counts it as one insert.
    assertEquals("4:1:1:1::1,4:1:2:5:6:2,4:1:3:7:8:3", rows(404))
  }

  @Test def deleteMeasures(): Unit = {
    ins(405, (4, 1, 1, 6, 1, "null", 1, 1), (4, 1, 2, 6, 2, "null", 1, 1))
    assertEquals(Json.obj("update" -> 0, "insert" -> 0, "delete" -> 1), Service.call("HYDROLOGICAL_DELETE_MEASURES",
      Json.arr(Json.obj("hydroId" -> 405, "dataType" -> 4, "date" -> t(1, 6), "codepoint" -> 1))))
    // The key is station, type, date and point, so day 2's row survives.
    assertEquals("4:1:2:2::1", rows(405))
  }

  @Test def checkDataTypeInUse(): Unit = { data
    def check(code: Int) = Service.call("HYDROLOGICAL_CHECK_DATATYPE", Json.obj("code" -> code, "user" -> "Mtest"))
    // 7 has measures, 498 has a model link row, 499 has neither.
    assertEquals(Seq(JsTrue, JsTrue, JsFalse), Seq(7, 498, 499).map(check))
  }

  @Test def linkedMeasuresOfTheLastPeriods(): Unit = { data
    // Each entry pairs a data type with a value; type 4 appears twice, with 5 and 20.
    assertEquals(Seq(Seq(4.0, 5), Seq(7.0, 100), Seq(4.0, 20)), fields(Service.call("HYDROLOGICAL_LINKED_MEASURES_READ",
      Json.obj("id" -> 400, "occurence" -> "day", "nbOccurence" -> 1)), "dataType", "value").map(_.map(_.as[Double])))
  }
}
