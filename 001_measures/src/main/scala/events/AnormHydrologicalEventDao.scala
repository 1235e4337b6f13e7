/*
 * Reads and writes hydrological event rows in evenements_hydro through Play's injected Database,
 * using Anorm interpolated SQL with one borrowed connection per call. A row is keyed by a station
 * code plus a per-station event number. Insert works out that number itself, under a table lock
 * inside a transaction. Delete clears observation links before it removes the row. Reads map rows
 * with HydrologicalEvent.parser, except getAll, which adds the station's hydro code and uses
 * HydrologicalEventOutput.parser.
 */
package events

import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm.{SqlParser, SqlStringInterpolation}
import fr.belrabex.daeau.hydrometry.domain.HydrologicalEvent
import fr.belrabex.daeau.hydrometry.domain.HydrologicalEvent.parser
import org.joda.time.DateTime
import play.api.db.Database

class AnormHydrologicalEventDao @Inject() (database : Database)
  extends HydrologicalEventDao {
  override def getAll(): Seq[HydrologicalEventOutput] = {
    database.withConnection { implicit c =>
      // The implicit join drops events whose station has no stations_hydro row, and it repeats an
      // event once for each matching station row.
      SQL"""SELECT evenements_hydro.*, stations_hydro.codehydro FROM evenements_hydro, stations_hydro WHERE evenements_hydro.codestation = stations_hydro.codestation"""
        .as(HydrologicalEventOutput.parser.*)
    }
  }

  /**
   * Returns every event of the station in whatever order the database gives, or an empty Seq when
   * there is none.
   */
  def find(idStation: Double) : Seq[HydrologicalEvent] =
    database.withConnection { implicit c =>
      SQL"select * from evenements_hydro where codestation = $idStation".as(HydrologicalEvent.parser.*)
    }

  def findByCampaign(idCampaign: Double, user : String) : Seq[HydrologicalEvent] = {
    database.withConnection { implicit c =>
      // The user row is matched by login. Access is granted when the user is an admin ('1'), last
      // modified the campaign, or has the campaign's contributor code, compared as varchar. An
      // unknown login or missing right yields an empty Seq.
      SQL"""select evenements_hydro.*
                  from evenements_hydro,
                       campagnes_sites,
                       campagnes,
                       utilisateurs
                  where campagnes_sites.codecampagne = campagnes.codecampagne
                    and campagnes_sites.codecampagne = evenements_hydro.codecampagne
                    and campagnes_sites.codecampagne = $idCampaign
                    and codesite = codestation
                    and login=$user
                    and (isadmin='1' or campagnes.loginmaj=$user or campagnes.codeintervenant=utilisateurs.codeintervenant::varchar)"""
        .as(HydrologicalEvent.parser.*)
    }
  }

  override def insert(hydrologicalEventInput: HydrologicalEventInput, user : String) : Double = {
    // An absent hour becomes None, which Anorm binds as SQL null.
    val eventHour = hydrologicalEventInput.eventHour.map(hour => hour.toDate)
    val updateDate = DateTime.now().toDate
    database.withTransaction { implicit c =>
      // next event number for this station, the table locked against another insert until commit
      SQL"lock table evenements_hydro in share row exclusive mode".execute()
      // The number is the station's highest numero plus one, and coalesce turns an empty station
      // into 0. For example, existing numbers 1, 2 and 5 give 6, and a first event gets 1. Share
      // row exclusive mode conflicts with itself, so two concurrent inserts cannot read the same
      // max; the lock lasts until the transaction commits.
      val number : Double = SQL"select coalesce(max(numero),0) from evenements_hydro where codestation=${hydrologicalEventInput.code}".as(scalar[Double].single) + 1
      // Returns numero from the generated keys, the number just computed. single fails when no key
      // row comes back, which rolls the transaction back.
      SQL"""insert into evenements_hydro (
                  "codestation", "numero", "dateevenement",
                  "volt", "commentaires", "chgtpiles",
                  "graphique", "exportbanque", "type",
                  "probleme", "solution", "heureevenement",
                  "razstation", "valeurcalee", "temperaturesonde",
                  "temperaturecentrale", "codecontact", "ns",
                  "nc", "codecampagne", "datefin",
                  "loginmaj", "datemaj")
                 values (${hydrologicalEventInput.code}, $number, ${hydrologicalEventInput.date.toDate},
              ${hydrologicalEventInput.volt}, ${hydrologicalEventInput.comment}, ${hydrologicalEventInput.chgtpiles},
              ${hydrologicalEventInput.graph}, ${hydrologicalEventInput.bankExport}, ${hydrologicalEventInput.eventType},
              ${hydrologicalEventInput.problem}, ${hydrologicalEventInput.solution}, $eventHour,
              ${hydrologicalEventInput.razstation}, ${hydrologicalEventInput.valeurcalee}, ${hydrologicalEventInput.sondeTemperature},
              ${hydrologicalEventInput.centralTemperature}, ${hydrologicalEventInput.contactCode}, ${hydrologicalEventInput.ns},
              ${hydrologicalEventInput.nc}, ${hydrologicalEventInput.campaignCode}, ${hydrologicalEventInput.endDate.map(date => date.toDate)},
              $user, $updateDate)""".executeInsert(SqlParser.double("numero").single)
    }
  }

  /**
   * Overwrites every listed column, and a None option writes null. The station code and number
   * only select the row and are never changed. A missing row updates nothing and raises no error.
   */
  override def update(hydrologicalEvent: HydrologicalEvent, user : String) : Unit = {
    val eventDate = hydrologicalEvent.date.map(date => date.toDate())
    val eventEndDate = hydrologicalEvent.endDate.map(date => date.toDate())
    val eventHour = hydrologicalEvent.eventHour.map(hour => hour.toDate())
    val closeDate = hydrologicalEvent.closeDate.map(date => date.toDate())
    val updateDate = DateTime.now().toDate
    database.withConnection { implicit c =>
      SQL"""update evenements_hydro set
                  dateevenement=$eventDate,
                  datefin=$eventEndDate,
                  volt=${hydrologicalEvent.volt},
                  commentaires=${hydrologicalEvent.comment},
                  chgtpiles=${hydrologicalEvent.chgtpiles},
                  graphique=${hydrologicalEvent.graph},
                  exportbanque=${hydrologicalEvent.bankExport},
                  type=${hydrologicalEvent.eventType},
                  probleme=${hydrologicalEvent.problem},
                  solution=${hydrologicalEvent.solution},
                  heureevenement=$eventHour,
                  razstation=${hydrologicalEvent.razstation},
                  valeurcalee=${hydrologicalEvent.valeurcalee},
                  temperaturesonde=${hydrologicalEvent.sondeTemperature},
                  temperaturecentrale= ${hydrologicalEvent.centralTemperature},
                  codecontact=${hydrologicalEvent.contactCode},
                  ns=${hydrologicalEvent.ns},
                  nc=${hydrologicalEvent.nc},
                  datecloture=$closeDate,
                  codecampagne=${hydrologicalEvent.campaignCode},
                  loginmaj=$user,
                  datemaj=$updateDate
                 where codestation=${hydrologicalEvent.code} and numero=${hydrologicalEvent.number}""".execute()
    }
  }

  override def find(idStation: Double, eventId: Double) :  Option[HydrologicalEvent] =
    database.withConnection { implicit c =>
      // singleOpt gives None for no row and fails if more than one row matches.
      SQL"select * from evenements_hydro where codestation = $idStation and numero=$eventId".as(parser.singleOpt)
    }

  override def countEvent(idCampaign : Int): Int =
    database.withConnection { implicit c =>
      // count(numero) counts only the campaign's rows whose numero is not null.
      SQL"select count(numero) from evenements_hydro where codecampagne = $idCampaign".as(scalar[Int].single)
    }

  /**
   * Returns how many event rows were deleted, 0 when none matched. The two statements are not
   * wrapped in a transaction, so detached observations stay detached even if the delete fails.
   */
  override def delete(idStation: Double, eventId: Double): Int =
    database.withConnection { implicit c =>
      // detach the observations linked to the event before deleting it
      SQL"update hydro_observations set idevent = null where codestation = $idStation and idevent = $eventId".executeUpdate()
      SQL"delete from evenements_hydro where codestation = $idStation and numero=$eventId".executeUpdate()
    }
}
