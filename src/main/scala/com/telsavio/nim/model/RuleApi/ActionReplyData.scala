/*
 * Pairs a required id with an optional url, serialized through an implicit two-field JSON format.
 */
package com.telsavio.nim.model.RuleApi

import com.telsavio.nim.command.ExtendedJsonProtocol._

/**
  * Rule Action 回复数据
  */

final case class ActionReplyData(id: String, url: Option[String])

object ActionReplyData { implicit val ActionReplyDataF = jsonFormat2(ActionReplyData.apply) }
