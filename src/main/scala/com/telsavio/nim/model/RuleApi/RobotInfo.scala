/*
 * Pairs a name with an rid, given an implicit JSON format.
 */
package com.telsavio.nim.model.RuleApi

import com.telsavio.nim.command.ExtendedJsonProtocol._

final case class RobotInfo(name: String, rid: String)

object RobotInfo { implicit val RobotInfoF = jsonFormat2(RobotInfo.apply) }
