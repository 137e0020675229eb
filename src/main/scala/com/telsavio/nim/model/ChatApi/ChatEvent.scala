/*
 * Models one incoming chat event and derives its JSON format from its six fields, using the shared
 * extended protocol's formats.
 */
package com.telsavio.nim.model.ChatApi

import com.telsavio.nim.command.ExtendedJsonProtocol._
import spray.json._

case class ChatEvent(`type`: ChatType, replyToken: Option[String], timestamp: Long, source: ChatSource,  message: Option[ChatMsg], postback: Option[PostbackData])

object ChatEvent{
  implicit val ChatEventF: RootJsonFormat[ChatEvent] = jsonFormat6(ChatEvent.apply)
}
