/*
 * Builds a plain-text mail describing a hydrological event and its station and sends it with a
 * mailer built once from configuration.
 */
package station

import javax.inject.Inject

import fr.belrabex.daeau.administration.model.SieauParameter
import fr.belrabex.daeau.hydrometry.domain.HydrologicalEvent
import fr.belrabex.daeau.hydrometry.model.HydroStation
import play.api.Configuration
import play.api.libs.mailer.{Email, SMTPConfiguration, SMTPMailer}

/** Sends mails through the SMTP server of play.mailer.host/port, from play.mailer.from. */
class MailDao @Inject()(configuration: Configuration) {
  /**
   * Host and port are read when MailDao is built, so a missing key fails its construction; the
   * sender address is read on each send.
   */
  private val mailer = new SMTPMailer(SMTPConfiguration(configuration.get[String]("play.mailer.host"), configuration.get[Int]("play.mailer.port")))

  /** Mails the event and its station to `mail`; the parameter "signatureMail", when set, ends the text. */
  def sendMail(mail: String, event: HydrologicalEvent, station: HydroStation, parameters: Seq[SieauParameter]): String = {
    // Code and name both set gives "E700 - Station E"; only one gives it alone; neither gives an
    // empty label.
    val stationLabel = Seq(station.code, station.name).flatten.mkString(" - ")
    // Absent optional parts are dropped by flatten, so no empty line appears; the event number is
    // truncated to an Int in both the text and the subject.
    val lines = Seq(
      Some(s"Station : $stationLabel (${station.id})"),
      Some(s"Evènement n° ${event.number.toInt}"),
      event.date.map(date => "Date : " + date.toString("dd/MM/yyyy")),
      event.eventHour.map(hour => "Heure : " + hour.toString("HH:mm")),
      event.comment.map("Commentaire : " + _),
      event.campaignCode.map("Campagne : " + _),
      parameters.find(_.parameter == "signatureMail").flatMap(_.value)
    ).flatten
    // Returns the string the mailer's send gives back.
    mailer.send(Email(s"Evènement ${event.number.toInt} de la station $stationLabel", configuration.get[String]("play.mailer.from"),
      Seq(mail), bodyText = Some(lines.mkString("\n"))))
  }
}
