/*
 * Tests the hydrometric station services: listing, geo output, reading by id or ids, links,
 * create/update/delete, watershed and watermass lookups, data types, bookmark stats, volume
 * recalculation, rights and error codes. The lazy data clears stations 100 to 199 and the 'S-'
 * rows, then seeds towns, networks, contributors, watermasses, rights, data type 150 and measures.
 * Service replies cover the whole database, so mine and ids keep only items whose id falls in 100
 * to 199. Rights give 'S-all' every station and 'S-list' stations 101 and 103 under SIH. Its right
 * on 102 belongs to another module, and 'S-none' has no rows.
 */
package station

import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._
import testutil.Service
import testutil.Service.call

object StationTest {
  val H = "HYDROLOGICAL_STATION_"
  /**
   * Station 103's town S-2 has no communes row, and station 104 has null town, coordinates and
   * watershed. Only 103 has a measure point for type 150, with daily values from 10 up to 230.
   */
  lazy val data: Unit = Service.sql(Seq("stations_intervenants", "stations_hydro_masses_eau", "stations_hydro_reseaux", "stations_hydro_points",
    "chroniques_hydro", "stations_hydro").map(t => s"delete from $t where codestation between 100 and 199") ++ Seq(
    "delete from parametrage_data where id between 100 and 199",
    "delete from utilisateurs_stations where login like 'S-%'",
    "delete from statistiques where login like 'S-%'",
    "delete from communes where code like 'S-%'",
    "insert into communes values ('S-1', 'Sville')",
    """insert into stations_hydro (codestation, codehydro, nom, typestation, codecommune, x, y, codebassinversant) values
       (101, 'S101', 'Alpha', 1, 'S-1', 1.5, 2.5, 150),
       (102, 'S102', 'B', 2, 'S-1', null, null, 150), (103, 'S103', 'C', 1, 'S-2', null, null, 151), (104, 'S104', 'D', 1, null, null, null, null)""",
    "insert into stations_hydro_reseaux values (101, 150), (101, 151), (102, 150)",
    "insert into stations_intervenants values ('HYDROMETRY', 101, 160), ('HYDROMETRY', 102, 161), ('PIEZOMETRY', 101, 162)",
    "insert into stations_hydro_masses_eau values (101, 'S-ME1', 1), (102, 'S-ME1', 2), (103, 'S-ME2', 1)",
    """insert into utilisateurs_stations values ('S-all', 'hydrometry', null, null), ('S-list', 'hydrometry', 'SIH', 101),
       ('S-list', 'hydrometry', 'SIH', 103), ('S-list', 'hydrometry', 'OTHER', 102)""",
    "insert into parametrage_data (id, projet, nom, seuilraz) values (150, 'SIH', 'S index', 100)",
    "insert into stations_hydro_points (codestation, codepoint, typeid) values (103, 1, 150)",
    """insert into chroniques_hydro (codestation, typeid, datemesure, codepoint, valeurmesure) values
       (101, 4, '2020-01-01', 1, 1.2), (101, 5, '2020-01-03', 1, 3.4), (103, 150, '2020-01-01', 1, 10), (103, 150, '2020-01-02', 1, 15),
       (103, 150, '2020-01-03', 1, 12), (103, 150, '2020-01-04', 1, 200), (103, 150, '2020-01-05', 1, 230), (104, 150, '2020-01-01', 1, null)"""): _*)

  /**
   * Returns the first column of every row as text, read completely before the connection is
   * released.
   */
  def q(sql: String): List[String] = Service.db.withConnection { c =>
    val rs = c.createStatement().executeQuery(sql)
    Iterator.continually(rs).takeWhile(_.next()).map(_.getString(1)).toList
  }
  /**
   * Integer division keeps ids 100 to 199: 153 / 100 = 1 is kept, while 99 and 250 are dropped.
   * key names the field to test.
   */
  def mine(js: JsValue, key: String = "id"): Seq[JsValue] = js.as[Seq[JsValue]].filter(j => (j \ key).as[Int] / 100 == 1)
  def ids(js: JsValue, key: String = "id"): Seq[Int] = mine(js, key).map(j => (j \ key).as[Int])
  def ms(day: Int): Long = new DateTime(2020, 1, day, 0, 0).getMillis
  def o(fields: (String, Json.JsValueWrapper)*): JsObject = Json.obj(fields: _*)
  /**
   * Adds user and module SIH. Because ++ keeps the right-hand value, a "module" in more would
   * replace SIH.
   */
  def u(login: String, more: (String, Json.JsValueWrapper)*): JsObject = o("user" -> login, "module" -> "SIH") ++ o(more: _*)
}

class StationTest {
  import StationTest._
  // Referencing the lazy val forces the seed before any test runs.
  data

  @Test def allReadFiltersByQueryParams(): Unit = {
    // Station 102 shares town S-1 but has station type 2, so only 101 remains.
    val r = mine(call(H + "ALL_READ", u("S-all", "queryParams" -> o("townCode" -> "S-1", "stationType" -> 1))))
    assertEquals(Seq((101, "Sville")), r.map(j => ((j \ "id").as[Int], (j \ "city").as[String])))
  }

  @Test def geoOutput(): Unit = {
    val r = mine(call(H + "GEO_OUTPUT", u("S-list")))
    // Station 103 has no coordinates, so asOpt gives None whether x is missing or null.
    assertEquals(Seq((101, Some(1.5)), (103, None)), r.map(j => ((j \ "id").as[Int], (j \ "x").asOpt[Double])))
  }

  @Test def byIds(): Unit = {
    // 'S-list' loses 102 because its right on that station is under module OTHER. withLinks adds
    // 101's networks 150 and 151.
    val r = call(H + "BY_IDS_READ", u("S-list", "hydrologicalStationIds" -> Seq(101, 102, 103), "withLinks" -> true))
    assertEquals(Seq(101, 103), ids(r))
    assertEquals(Seq(150, 151), (r(0) \ "networks").as[Seq[Int]])
    assertEquals(Seq(102), ids(call(H + "BY_IDS_READ", u("S-all", "hydrologicalStationIds" -> Seq(102)))))
  }

  @Test def allReadLinks(): Unit = {
    val s101 = mine(call(H + "ALL_READ_LINKS", u("S-all"))).head
    // Contributor 162 is linked to 101 under PIEZOMETRY, so only 160 shows.
    assertEquals(Seq(Seq(150, 151), Seq(160)), Seq("networks", "contributors").map(k => (s101 \ k).as[Seq[Int]]))
  }

  @Test def readWritesTheConsultationStatistic(): Unit = {
    // Besides answering, the read records a STATION statistic whose value is "code - name".
    val r = call(H + "READ", u("S-list", "id" -> 101, "platform" -> "S-web"))
    assertEquals(("S101", Seq(150, 151)), ((r \ "code").as[String], (r \ "networks").as[Seq[Int]]))
    assertEquals(List("S101 - Alpha"),
      q("select value from statistiques where login = 'S-list' and platform = 'S-web' and eventtype = 'STATION' and module = 'HYDROMETRY'"))
  }

  @Test def createUpdateDelete(): Unit = {
    // The login given as the third argument gets a rights row on the new station.
    val created = call(H + "CREATE", o("code" -> "S-new", "name" -> "New", "networks" -> Seq(152)), "S-creator")
    val id = (created \ "id").as[Int]
    assertEquals((1, List("New|152")), (created \ "insert").as[Int] -> q(s"select nom || '|' || codereseau from stations_hydro natural join stations_hydro_reseaux where codestation = $id"))
    assertEquals(List(s"$id"), q("select codestation from utilisateurs_stations where login = 'S-creator'"))
    val updated = call(H + "UPDATE", o("id" -> id, "code" -> "S-new", "name" -> "Renamed"), "S-creator")
    assertEquals((1, List("Renamed")), ((updated \ "update").as[Int], q(s"select nom from stations_hydro where codestation = $id")))
    // Deleting also removes the station's network links and rights rows. The full join counts rows
    // left in either table.
    assertEquals(1, (call(H + "DELETE", o("id" -> id)) \ "delete").as[Int])
    assertEquals(List("0"), q(s"select count(*) from stations_hydro full join stations_hydro_reseaux using (codestation) where codestation = $id"))
    assertEquals(List("0"), q(s"select count(*) from utilisateurs_stations where codestation = $id"))
  }

  @Test def linksUpdate(): Unit = {
    val links = o("id" -> 104, "networks" -> Seq(153, 154), "contributors" -> Seq(163))
    // The new networks and contributors replace station 104's links.
    assertEquals(1, (call(H + "LINKS_UPDATE", o("user" -> "S-x", "links" -> links)) \ "update").as[Int])
    // Contributor ids are negated so both kinds of link sort into one column: -163, 153, 154.
    assertEquals(List("-163", "153", "154"), q("select codereseau from stations_hydro_reseaux where codestation = 104 union all " +
      "select -codeintervenant from stations_intervenants where typestation = 'HYDROMETRY' and codestation = 104 order by 1"))
  }

  @Test def contactAndLocalisationUpdate(): Unit = {
    // The contact update is checked only through the row read back afterwards.
    call(H + "CONTACT_UPDATE", u("S-x", "id" -> 104, "contactCode" -> 12))
    assertEquals(1, (call(H + "LOCALISATION_UPDATE", u("S-x", "id" -> 104, "x" -> 3.5, "y" -> 4.5, "projection" -> 2)) \ "update").as[Int])
    assertEquals(List("12|3.5|4.5|2|S-x"), q("select concat_ws('|', codecontact, x, y, typeprojection, loginmaj) from stations_hydro where codestation = 104"))
  }

  @Test def byWatershedAndWatermass(): Unit = {
    // Watershed 150 is stored in codebassinversant of 101 and 102, and stationType comes back as
    // text.
    val shed = mine(call(H + "WATERSHED_READ", o("id" -> 150)))
    assertEquals(Seq((101, "hydrometry"), (102, "hydrometry")), shed.map(j => ((j \ "id").as[Int], (j \ "stationType").as[String])))
    val mass = mine(call(H + "BY_WATERMASS_READ", o("watermassCode" -> "S-ME1")))
    // The watermass test reads id and type as numbers, so the 1 and 2 stored for 101 and 102 are
    // compared as doubles.
    assertEquals(Seq((101.0, 1.0), (102.0, 2.0)), mass.map(j => ((j \ "id").as[Double], (j \ "watermassType").as[Double])))
  }

  @Test def dataTypesContributorsAndNetworks(): Unit = {
    val dt = call(H + "DATA_TYPES_ALL_READ").as[Seq[JsValue]].filter(j => (j \ "id").as[Int] == 150)
    // seuilraz 100 comes back as razThreshold.
    assertEquals(Seq(("S index", 100.0)), dt.map(j => ((j \ "name").as[String], (j \ "razThreshold").as[Double])))
    // Station 104 is left out because linksUpdate may already have given it links, depending on
    // test order.
    def pairs(key: String, r: JsValue) = mine(r, "idStation").map(j => ((j \ "idStation").as[Int], (j \ key).as[Int])).filter(_._1 < 104)
    assertEquals(Seq((101, 160), (102, 161)), pairs("idContributor", call("HYDROLOGICAL_CONTRIBUTOR_ALL_READ")))
    assertEquals(Seq((101, 150), (101, 151), (102, 150)), pairs("idNetwork", call("HYDROLOGICAL_NETWORK_LINK_ALL_READ")))
  }

  @Test def bookmarkStats(): Unit = {
    val r = call("HYDROLOGICAL_BOOKMARK_STATS", o("id" -> 101)).as[Seq[JsValue]]
    // Station 101's measures run from Jan 1 (type 4) to Jan 3 (type 5). lastDateFlow matches the
    // Jan 3 measure.
    assertEquals(Seq(("S101", "Sville", ms(1), ms(3), ms(3))), r.map(j => ((j \ "codeHydro").as[String], (j \ "townName").as[String],
      (j \ "startDate").as[Long], (j \ "endDate").as[Long], (j \ "lastDateFlow").as[Long])))
  }

  @Test def recalculateVolumes(): Unit = {
    // The count 5 matches station 103's five values of type 150. Station 104's only value is null.
    assertEquals(o("update" -> 5), call("HYDRO_DATATYPE_RECALCULATE_VOLUMES", o("user" -> "S-calc", "id" -> 150)))
    // threshold 100: the rise 12 -> 200 is dropped; the new point is codepoint 2; 104, with no value, is left out
    assertEquals(List(0.0, 5.0, 0.0, 0.0, 30.0),
      q("select valeurmesure from chroniques_hydro where codestation = 103 and typeid = -2 and codepoint = 2 order by datemesure").map(_.toDouble))
  }

  @Test def rightsAllNoneList(): Unit = {
    // The three list services must apply the same rights: all four stations, only 101 and 103, or
    // an empty array.
    Seq(H + "ALL_READ", H + "GEO_OUTPUT", H + "ALL_READ_LINKS").foreach { key =>
      assertEquals(Seq(101, 102, 103, 104), ids(call(key, u("S-all"))), key)
      assertEquals(Seq(101, 103), ids(call(key, u("S-list"))), key)
      assertEquals(JsArray(), call(key, u("S-none")), key)
    }
    assertEquals(JsArray(), call(H + "BY_IDS_READ", u("S-none", "hydrologicalStationIds" -> Seq(101))))
  }

  /**
   * An unknown station id answers 404 and a missing field answers 400. A create whose name is a
   * number answers 500.
   */
  @Test def errors(): Unit = {
    assertEquals(o("error" -> 404), call(H + "READ", u("S-all", "id" -> 199, "platform" -> "S-web")))
    Seq(H + "READ" -> u("S-all", "id" -> 101), H + "ALL_READ" -> o("user" -> "S-all"),
      H + "BY_IDS_READ" -> u("S-all"), H + "CONTACT_UPDATE" -> u("S-x", "id" -> 104),
      H + "LOCALISATION_UPDATE" -> u("S-x", "id" -> 104), H + "WATERSHED_READ" -> o(),
      H + "BY_WATERMASS_READ" -> o(), "HYDROLOGICAL_BOOKMARK_STATS" -> o(),
      "HYDRO_DATATYPE_RECALCULATE_VOLUMES" -> o("id" -> 150)
    ).foreach { case (key, msg) => assertEquals(400, (call(key, msg) \ "error").as[Int], key) }
    assertEquals(500, (call(H + "CREATE", o("name" -> 5)) \ "error").as[Int])
  }
}
