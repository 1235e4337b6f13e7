/*
 * Runs the hydrological event RPC calls end to end against a real database. The lazy setup clears
 * stations 700–799 with their events, observations, campaigns and E-prefixed users, then seeds two
 * stations, campaign 700 at site 700, four users and four events. Each test calls the service
 * through Service.call and checks the JSON reply, the rows read back with q, or both. Since
 * several tests create events at stations 702–706, their expected numbers depend on setup having
 * emptied those stations.
 */
package events

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, JsValue, Json}
import testutil.Service

object HydrologicalEventTest {
  /**
   * Prefix shared by the event routing keys, e.g. K + "CREATE".
   */
  val K = "HYDROLOGICAL_STATION_EVENT_"
  /**
   * Event fields appended after ++ replace code and date when repeated, because JsObject ++ keeps
   * the right-hand values; the returned number comes from the eventId of the reply.
   */
  def create(station: Int, fields: (String, Json.JsValueWrapper)*): Int =
    Service.call(K + "CREATE", Json.obj("event" -> (Json.obj("code" -> station, "date" -> 1699963200000L) ++ Json.obj(fields: _*)),
      "user" -> "Ewriter"))("eventId").as[Int]
  /**
   * Runs raw SQL and returns the first column of each row as text, in result order.
   */
  def q(sql: String): List[String] = Service.db.withConnection { c =>
    val rs = c.createStatement.executeQuery(sql)
    Iterator.continually(rs).takeWhile(_.next).map(_.getString(1)).toList
  }
  /**
   * Sorts the numbers so that the reply order does not matter.
   */
  def numbers(reply: JsValue): Seq[Int] = reply.as[Seq[JsObject]].map(e => (e \ "number").as[Int]).sorted
  def del(station: Int, n: Int): JsValue = Service.call(K + "DELETE", Json.obj("hydrologicalStationId" -> station, "eventId" -> n))

  /**
   * Children are deleted before their parents: events and observations before stations, campaign
   * sites before campaigns.
   */
  lazy val setup: Unit = {
    Service.sql("delete from evenements_hydro where codestation between 700 and 799",
      "delete from hydro_observations where id between 700 and 799",
      "delete from stations_hydro where codestation between 700 and 799",
      "delete from campagnes_sites where codecampagne between 700 and 799",
      "delete from campagnes where codecampagne between 700 and 799",
      "delete from utilisateurs where login like 'E%'",
      "insert into stations_hydro (codestation, codehydro, nom) values (700, 'E700', 'Station E'), (701, 'E701', null)",
      "insert into campagnes values (700, '7', 'Emaj')",
      "insert into campagnes_sites values (700, 700)",
      "insert into utilisateurs values ('Eadmin', '1', null), ('Euser', '0', 8), ('Eint', '0', 7), ('Emaj', '0', null)")
    // These calls give station 700 events 1 and 2, station 701 event 1, and station 709 event 1;
    // 709 has no stations_hydro row.
    create(700, "comment" -> "E crue", "campaignCode" -> 700, "eventHour" -> 1699963200000L)
    create(700, "campaignCode" -> 700)
    create(701, "campaignCode" -> 700)
    create(709)
  }
}

class HydrologicalEventTest {
  import HydrologicalEventTest._
  // Runs the seeding from each test instance, but the lazy val evaluates it only once per JVM.
  setup

  @Test def allReadGivesTheStationsEvents(): Unit =
    assertEquals(Seq(1, 2), numbers(Service.call(K + "ALL_READ", Json.obj("id" -> 700))))

  @Test def eventsAllReadGivesEachEventWithItsStationCode(): Unit = {
    // Events exist at stations 702–709 from setup and other tests, with no station row; the
    // expected list leaves them out.
    val ours = Service.call("HYDROLOGICAL_STATION_EVENTS_ALL_READ").as[Seq[JsObject]].filter(e => (e \ "code").as[Int] / 100 == 7)
    assertEquals(Seq("700-1-E700", "700-2-E700", "701-1-E701"),
      ours.map(e => s"${e("code").as[Int]}-${e("number").as[Int]}-${e("stationCode").as[String]}").sorted)
  }

  @Test def readGivesOneEvent(): Unit = {
    val e = Service.call(K + "READ", Json.obj("hydrologicalStationId" -> 700, "eventId" -> 1))
    // Event 1 is the first one made in setup, with its comment, campaign and the date from create.
    assertEquals(("E crue", 700, 1699963200000L), ((e \ "comment").as[String], (e \ "campaignCode").as[Int], (e \ "date").as[Long]))
  }

  @Test def createStoresTheEvent(): Unit = {
    val n = create(706, "comment" -> "E new", "volt" -> 12.5)
    // The extra volt field is stored, and the caller given as user becomes loginmaj.
    assertEquals(List("E new|12.5|Ewriter|2023-11-14"),
      q(s"select commentaires||'|'||volt||'|'||loginmaj||'|'||dateevenement::date from evenements_hydro where codestation = 706 and numero = $n"))
  }

  @Test def updateChangesTheEvent(): Unit = {
    val n = create(703, "comment" -> "E old")
    val reply = Service.call(K + "UPDATE", Json.obj("user" -> "Eupdater",
      "event" -> Json.obj("code" -> 703, "number" -> n, "comment" -> "E changed", "closeDate" -> 1699963200000L)))
    // Success of UPDATE is reported as error 200.
    assertEquals(Json.obj("error" -> 200), reply)
    // The update message sends no date, and the stored date then reads null, so the update
    // replaces the row's fields rather than merging them.
    assertEquals(List("E changed|Eupdater|2023-11-14|true"),
      q(s"select commentaires||'|'||loginmaj||'|'||datecloture::date||'|'||(dateevenement is null) from evenements_hydro where codestation = 703 and numero = $n"))
  }

  @Test def deleteDetachesObservations(): Unit = {
    val n = create(704)
    Service.sql(s"insert into hydro_observations values (700, 704, now(), 1, 1, $n, 'E', now())")
    // Only the event counts as deleted; the linked observation stays, with its event id cleared.
    assertEquals(Json.obj("update" -> 0, "insert" -> 0, "delete" -> 1), del(704, n))
    assertEquals(List("0|null"), q(s"select (select count(*) from evenements_hydro where codestation = 704 and numero = $n)||'|'||coalesce(idevent::text, 'null') from hydro_observations where id = 700"))
  }

  @Test def byCampaignGivesTheCampaignEventsAtItsSites(): Unit =
    // Campaign 700's only site is station 700, so 701's event, though tagged with campaign 700, is
    // left out.
    assertEquals(Seq(1, 2), numbers(Service.call(K + "BY_CAMPAIGN_ALL_READ", Json.obj("campaignId" -> 700, "user" -> "Eadmin"))))

  @Test def sendByMailAnswersSuccess(): Unit =
    assertEquals(Json.obj("success" -> 200), Service.call(K + "SEND_BY_MAIL", Json.obj("idEvent" -> 1, "idInstallation" -> 700, "mail" -> Seq("e700@example.org"))))

  @Test def createWithoutDateIs400(): Unit = {
    // Without a date the call fails with 400, and the following query shows nothing was stored.
    assertEquals(Json.obj("error" -> 400), Service.call(K + "CREATE", Json.obj("event" -> Json.obj("code" -> 705), "user" -> "E")))
    assertEquals(List("0"), q("select count(*) from evenements_hydro where codestation = 705"))
  }

  @Test def numbersArePerStationMaxPlusOne(): Unit = {
    // Numbers are the station's highest plus one: after deleting 2 the highest is still 3, giving
    // 4; after deleting 4 it is 3 again, giving 4 again, and 2 is never reused.
    assertEquals(Seq(1, 2, 3), Seq(create(702), create(702), create(702)))
    del(702, 2)
    assertEquals(4, create(702))
    del(702, 4)
    assertEquals(4, create(702))
  }

  @Test def campaignEventsFollowTheUsersRights(): Unit = {
    def seen(user: String) = numbers(Service.call(K + "BY_CAMPAIGN_ALL_READ", Json.obj("campaignId" -> 700, "user" -> user)))
    // Eint and Emaj see both events, while Euser and a login absent from utilisateurs see none.
    assertEquals(Seq(Seq(1, 2), Seq(1, 2), Seq(), Seq()), Seq("Eint", "Emaj", "Euser", "Enobody").map(seen))
  }

  @Test def absentEventOrStationIs404(): Unit = {
    val absent = Json.obj("error" -> 404)
    // The update targets number 99, which station 700 does not have.
    assertEquals(absent, Service.call(K + "UPDATE", Json.obj("user" -> "E", "event" -> Json.obj("code" -> 700, "number" -> 99))))
    assertEquals(absent, Service.call(K + "SEND_BY_MAIL", Json.obj("idEvent" -> 99, "idInstallation" -> 700, "mail" -> Seq("e@example.org"))))
    // Event 1 exists at 709, but the station row does not, which alone gives the 404.
    assertEquals(absent, Service.call(K + "SEND_BY_MAIL", Json.obj("idEvent" -> 1, "idInstallation" -> 709, "mail" -> Seq("e@example.org"))))
  }
}
