/*
 * Describes a rule message by trigger, action and description, with optional rule and applet ids,
 * and its JSON format.
 */
package com.telsavio.nim.model.ChatApi

import java.util.UUID

import com.telsavio.nim.command.ExtendedJsonProtocol._
import spray.json._

case class RuleInfo(triggerId: UUID, actionId: UUID, description: String, ruleId: Option[String], appletId: Option[String])
object RuleInfo {
  implicit val RuleInfoF = jsonFormat5(RuleInfo.apply)
}
