/*
 * Tests the observation, tide gauge and observatory-follow services. Each test calls a service
 * through Service.call and checks the JSON reply, and write tests also read the table back with
 * col. The lazy setup in the companion object clears stations 500 to 599 and the 'O-' logins, then
 * seeds them; it runs once per JVM, on the first test instance. The follow results depend on
 * today's date through now, old, recent and mid. The absence-delay setting is removed in setup and
 * again in a finally block, so the other tests see the default delay.
 */
package observation

import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._
import testutil.Service

object ObservationTest {
  /**
   * Measure dates are set relative to today at midnight, 40, 2 and 10 days back. With no setting,
   * observatoryFollow expects 40 days to count as gray and 10 days as white.
   */
  val now: DateTime = DateTime.now().withTimeAtStartOfDay()
  val (old, recent, mid) = (now.minusDays(40), now.minusDays(2), now.minusDays(10))
  /**
   * Wraps the timestamp in single quotes so it can be spliced straight into the insert as an SQL
   * literal.
   */
  def ts(t: DateTime) = s"'${t.toString("yyyy-MM-dd HH:mm:ss")}'"
  def d(m: Int, day: Int) = new DateTime(2024, m, day, 0, 0)
  /**
   * This is a from/where fragment, not a full statement, so prefixing it with "delete" gives the
   * statement that clears the absence-delay setting.
   */
  val param = "from parametres_sieau where parametre = 'delaiAbsenceDonnees' and module = 'OBSERVATOIRE'"

  /**
   * Observations 505 and 506 sit on station 509, which has no stations_hydro row; only the update
   * and delete tests use them. In utilisateurs_stations, 'O-all' has null module and station,
   * while 'O-one' is linked to 502 and 599.
   */
  lazy val setup: Unit = Service.sql(
    "delete from stations_hydro where codestation between 500 and 599",
    "delete from hydro_observations where codestation between 500 and 599",
    "delete from hydro_maregraphe where codestation between 500 and 599",
    "delete from chroniques_hydro where codestation between 500 and 599",
    "delete from parametrage_data where id between 500 and 599",
    "delete from utilisateurs_stations where login like 'O-%'",
    s"delete $param",
    "insert into stations_hydro (codestation, codehydro, nom) values (501, 'O501', 'Obs A'), (502, 'O502', 'Obs B')",
    "insert into hydro_observations (id, codestation, dateobservation, typeobservation, codeobservation, idevent) values " +
      "(501, 501, '2024-01-01', 1, 3, null), (502, 501, '2024-03-01', 2, 4, 7), (503, 502, '2024-02-01', 1, 1, null), " +
      "(505, 509, '2024-01-01', 1, 1, null), (506, 509, '2024-01-01', 1, 2, null)",
    "insert into hydro_maregraphe values (501, '2024-01-01', 1.5), (501, '2024-01-02', 2.5), (501, '2024-01-03', 3.5), (502, '2024-01-02', 9)",
    "insert into parametrage_data (id, projet, nom, unite) values (500, 'SIH', 'O-Hauteur', 'm'), (501, 'SIH', 'O-Debit', 'm3/s')",
    "insert into chroniques_hydro (codestation, typeid, datemesure, codepoint, valeurmesure, statutmesure) values " +
      s"(501, 500, ${ts(old)}, 1, 1, 2), (501, 500, ${ts(recent)}, 1, 2.346, 2), (501, 501, ${ts(old)}, 1, 7.5, 2), (502, 500, ${ts(mid)}, 1, 4, 2)",
    "insert into utilisateurs_stations values ('O-all', 'hydrometry', null, null), ('O-one', 'hydrometry', 'SIH', 502), ('O-one', 'hydrometry', 'SIH', 599)")

  /**
   * Runs the query and returns the first column of every row as text, in result order; SQL nulls
   * become null entries.
   */
  def col(sql: String): Seq[String] = Service.db.withConnection { c =>
    val r = c.createStatement().executeQuery(sql)
    // takeWhile(_.next()) moves the cursor before each read. toList forces the whole read inside
    // withConnection, before the connection is released.
    Iterator.continually(r).takeWhile(_.next()).map(_.getString(1)).toList
  }

  /**
   * Builds the JSON expected from the service, with the date as epoch millis. eventId is added
   * only when an event is given, so obs(501, 501, d(1, 1), 1, 3) has no eventId key, matching the
   * row with a null idevent.
   */
  def obs(id: Int, station: Int, date: DateTime, t: Int, code: Int, event: Option[Int] = None): JsObject =
    Json.obj("id" -> id, "stationId" -> station, "observationDate" -> date.getMillis, "observationType" -> t, "observationCode" -> code) ++
      event.fold(Json.obj())(e => Json.obj("eventId" -> e))

  /**
   * Asks about stations 501 and 502 for module SIH and indexes the reply by station id. Each value
   * is that station's lines as (text, color) pairs.
   */
  def follow(user: String): Map[Int, Seq[(String, String)]] =
    Service.call("HYDROLOGICAL_OBSERVATORY_FOLLOW", Json.obj("ids" -> Seq(501, 502), "user" -> user, "module" -> "SIH")).as[Seq[JsObject]]
      .map(r => (r \ "id").as[Int] -> (r \ "data").as[Seq[JsObject]].map(l => ((l \ "text").as[String], (l \ "color").as[String]))).toMap
}

class ObservationTest {
  import ObservationTest._
  // Referencing the lazy val forces the seed before any test runs.
  setup

  /**
   * Station 501 has observations on Jan 1 and Mar 1, and only the Mar 1 one (502) is expected
   * back. Rows from other stations in the database are filtered out.
   */
  @Test def lastObservationsAllRead(): Unit =
    assertEquals(Seq(obs(502, 501, d(3, 1), 2, 4, Some(7)), obs(503, 502, d(2, 1), 1, 1)),
      Service.call("HYDROLOGICAL_STATION_LAST_OBSERVATIONS_ALL_READ").as[Seq[JsObject]].filter(o => Seq(501, 502).contains((o \ "stationId").as[Int])))

  /**
   * Both observations of station 501 come back in date order, and only the one with an event
   * carries eventId.
   */
  @Test def observationsRead(): Unit =
    assertEquals(Json.arr(obs(501, 501, d(1, 1), 1, 3), obs(502, 501, d(3, 1), 2, 4, Some(7))),
      Service.call("HYDROLOGICAL_STATION_OBSERVATIONS_READ", Json.obj("id" -> 501)))

  /**
   * The id is removed so the service assigns one. The third argument to Service.call is the login,
   * which is expected back in loginmaj.
   */
  @Test def observationCreate(): Unit = {
    val o = obs(0, 509, d(5, 1), 2, 55, Some(8)) - "id"
    assertEquals(Json.obj("insert" -> 1), Service.call("HYDROLOGICAL_STATION_OBSERVATION_CREATE", Json.obj("observation" -> o), "O-writer"))
    assertEquals(Seq("2024-05-01 00:00:00|2|8|O-writer"), col("select concat_ws('|', dateobservation, typeobservation, idevent, loginmaj) " +
      "from hydro_observations where codestation = 509 and codeobservation = 55"))
  }

  /**
   * Every column of row 505 is changed, including the station, and the login passed to the call is
   * recorded in loginmaj.
   */
  @Test def observationUpdate(): Unit = {
    val o = obs(505, 509, d(6, 1), 2, 66, Some(9))
    assertEquals(Json.obj("update" -> 1), Service.call("HYDROLOGICAL_STATION_OBSERVATION_UPDATE", Json.obj("observation" -> o), "O-writer"))
    assertEquals(Seq("509|2024-06-01 00:00:00|2|66|9|O-writer"), col("select concat_ws('|', codestation, dateobservation, typeobservation, " +
      "codeobservation, idevent, loginmaj) from hydro_observations where id = 505"))
  }

  /**
   * Row 506 is used only here, so the count of zero is not affected by the order in which tests
   * run.
   */
  @Test def observationDelete(): Unit = {
    assertEquals(Json.obj("delete" -> 1), Service.call("HYDROLOGICAL_STATION_OBSERVATION_DELETE", Json.obj("observation" -> obs(506, 509, d(1, 1), 1, 2))))
    assertEquals(Seq("0"), col("select count(*) from hydro_observations where id = 506"))
  }

  /**
   * Jan 2 is the startDate and is included, while the Jan 1 value of 1.5 is left out. Station
   * 502's row on Jan 2 is excluded by stationId.
   */
  @Test def tideGaugeRead(): Unit =
    assertEquals(Json.arr(Json.obj("stationId" -> 501, "date" -> d(1, 2).getMillis, "value" -> 2.5), Json.obj("stationId" -> 501, "date" -> d(1, 3).getMillis, "value" -> 3.5)),
      Service.call("HYDROLOGICAL_STATION_TIDEGAUGE_READ", Json.obj("stationId" -> 501, "startDate" -> d(1, 2).getMillis)))

  /**
   * Each line reads "name : first month - last day (last value unit)". The last value 2.346 is
   * shown as 2.35 and 4 as 4.0. O-Debit's only measure is 40 days old, so it is gray.
   */
  @Test def observatoryFollow(): Unit = assertEquals(Map(
    501 -> Seq((s"O-Hauteur : ${old.toString("MM/YYYY")} - ${recent.toString("dd/MM/YYYY")} (2.35 m)", "white"),
      (s"O-Debit : ${old.toString("MM/YYYY")} - ${old.toString("dd/MM/YYYY")} (7.5 m3/s)", "gray")),
    502 -> Seq((s"O-Hauteur : ${mid.toString("MM/YYYY")} - ${mid.toString("dd/MM/YYYY")} (4.0 m)", "white"))), follow("O-all"))

  /**
   * A create without observationDate must answer 400 and must not insert a row with code 77. The
   * tide gauge call lacks stationId and the follow call lacks user.
   */
  @Test def missingFieldAnswers400(): Unit = {
    val o = obs(0, 509, d(7, 1), 1, 77) - "observationDate"
    assertEquals(400, (Service.call("HYDROLOGICAL_STATION_OBSERVATION_CREATE", Json.obj("observation" -> o)) \ "error").as[Int])
    assertEquals(Seq("0"), col("select count(*) from hydro_observations where codeobservation = 77"))
    assertEquals(400, (Service.call("HYDROLOGICAL_STATION_TIDEGAUGE_READ", Json.obj("startDate" -> 0)) \ "error").as[Int])
    assertEquals(400, (Service.call("HYDROLOGICAL_OBSERVATORY_FOLLOW", Json.obj("ids" -> Seq(501), "module" -> "SIH")) \ "error").as[Int])
  }

  /**
   * With the delay at 5 days, recent (2 days) stays white, while old (40) and mid (10) turn gray.
   * At 50 days even the 40-day-old O-Debit is white.
   */
  @Test def greyWhenOlderThanTheSettingElse35Days(): Unit = try {
    Service.sql("insert into parametres_sieau values ('delaiAbsenceDonnees', 'OBSERVATOIRE', '5')")
    val short = follow("O-all")
    assertEquals((Seq("white", "gray"), Seq("gray")), (short(501).map(_._2), short(502).map(_._2)))
    Service.sql(s"update parametres_sieau set valeur = '50' where parametre = 'delaiAbsenceDonnees' and module = 'OBSERVATOIRE'")
    assertEquals(Seq("white", "white"), follow("O-all")(501).map(_._2))
  } finally Service.sql(s"delete $param")

  /**
   * 'O-one' is also linked to 599, but follow asks only for 501 and 502. 'O-none' has no rights
   * rows, so nothing comes back.
   */
  @Test def followShowsOnlyTheStationsTheUserMaySee(): Unit = {
    assertEquals(Set(502), follow("O-one").keySet)
    assertEquals(Set(), follow("O-none").keySet)
  }
}
