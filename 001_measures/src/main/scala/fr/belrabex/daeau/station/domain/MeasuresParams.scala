package fr.belrabex.daeau.station.domain

import org.joda.time.DateTime

/** What HydrometryUtils.getHydroMeasures reads: see there. */
case class MeasuresParams(stationId: Int, dataType: Int, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None,
                          validOnly: Option[Boolean] = None, qualifications: Option[List[Int]] = None,
                          status: Option[List[Int]] = None, groupFunc: Option[String] = None,
                          calculationStartDate: Option[DateTime] = None, calculationEndDate: Option[DateTime] = None,
                          codepoint: Option[Int] = None, distinctByCodePoint: Option[Boolean] = None,
                          startEnveloppe: Option[DateTime] = None, endEnveloppe: Option[DateTime] = None)
