/*
 * Models a chat message as a required type tag plus optional fields whose use depends on that
 * type, serialized with spray-json.
 */
package com.telsavio.nim.model.ChatApi

import java.util.UUID

import com.telsavio.nim.command.ExtendedJsonProtocol._
import spray.json._

/**
 * `type` is backticked because it is a Scala keyword, and the JSON key stays "type".
 */
case class ChatMsg(`type`: MsgType,
                   value: Option[String] = None,
                   duration: Option[String] = None,
                   spId: Option[UUID] = None,
                   stktype: Option[String] = None,
                   thumbnailWidth: Option[Int] = None,
                   thumbnailHeight: Option[Int] = None,
                   applet: Option[AppletInfo] = None,
                   length: Option[Long] = None,
                   filename: Option[String] = None,
                   rule: Option[RuleInfo] = None,
                   template: Option[ChatTemplateMsg] = None,
                   broadcastTemplate: Option[BroadcastTemplateMsg] = None
                  )

object ChatMsg {
  /**
   * Every optional field is None, so this writes as just {"type":"Empty"}.
   */
  val empty = ChatMsg(MsgType.Empty)
  /**
   * The arity of jsonFormat13 must equal the field count, so adding a field means using the next
   * arity.
   */
  implicit val ChatMsgF = jsonFormat13(ChatMsg.apply)
}
