/*
 * Defines the JSON shapes of chat template messages. Two closed enumerations (action kind and
 * template kind) each carry a JSON format that writes a case object as its name string. The case
 * classes below pick up those formats implicitly when their own formats are derived. Enum values
 * therefore travel as plain strings such as "Postback" or "Broadcast"; strict reading rejects
 * unknown names, while parse maps them to Unknown.
 */
package com.telsavio.nim.model.ChatApi

import com.telsavio.nim.command.ExtendedJsonProtocol._
import spray.json._

sealed trait ActionType

object ActionType {

  case object Postback extends ActionType

  case object Message extends ActionType

  case object Uri extends ActionType

  case object Unknown extends ActionType

  val allValues: Set[ActionType] = Set(Postback, Message, Uri, Unknown)
  /**
   * A case object's toString is its simple name, so Uri maps to "Uri"; the names are distinct, so
   * swapping keys and values in reverseMap loses nothing.
   */
  val nameMap: Map[ActionType, String] = allValues.map(e => (e, e.toString)).toMap
  val reverseMap: Map[String, ActionType] = nameMap.map(_.swap)

  implicit object ActTypeJsonFormat extends RootJsonFormat[ActionType] {

    override def read(json: JsValue): ActionType = {
      // Only a JSON string is expected, and the lookup is exact and case-sensitive, so "postback"
      // is rejected.
      val name = json.asInstanceOf[JsString].value
      reverseMap.get(name) match {
        case Some(c) => c
        case None => deserializationError("ActionType expected")
      }
    }

    override def write(t: ActionType): JsValue = {
      JsString(nameMap(t))
    }

  }

  /**
   * Unlike read, an unrecognised name never fails here: parse("foo") returns Unknown.
   */
  def parse(str: String) = allValues.find(e => e.toString == str).getOrElse(Unknown)
}

sealed trait TemplateType

object TemplateType {

  case object Buttons extends TemplateType

  case object Confirm extends TemplateType

  case object Menu extends TemplateType

  case object Unknown extends TemplateType

  case object Broadcast extends TemplateType

  val allValues: Set[TemplateType] = Set(Buttons, Confirm, Menu, Unknown, Broadcast)
  val nameMap: Map[TemplateType, String] = allValues.map(e => (e, e.toString)).toMap
  val reverseMap: Map[String, TemplateType] = nameMap.map(_.swap)

  implicit object TemplateTypeJsonFormat extends RootJsonFormat[TemplateType] {

    override def read(json: JsValue): TemplateType = {
      // Same rule as for ActionType: the exact object name, e.g. "Menu", or a deserialization
      // error.
      val name = json.asInstanceOf[JsString].value
      reverseMap.get(name) match {
        case Some(c) => c
        case None => deserializationError("TemplateType expected")
      }
    }

    override def write(t: TemplateType): JsValue = {
      JsString(nameMap(t))
    }

  }

  /**
   * Any unmatched string falls back to TemplateType.Unknown.
   */
  def parse(str: String) = allValues.find(e => e.toString == str).getOrElse(Unknown)

}

case class TemplateAction(`type`: ActionType,
                          label: String,
                          data: Option[String] = None,
                          text: Option[String] = None,
                          uri: Option[String] = None,
                          image: Option[String] = None)

object TemplateAction {
  /**
   * The type field is encoded through ActTypeJsonFormat, found implicitly in ActionType's
   * companion.
   */
  implicit val TemplateActionF = jsonFormat6(TemplateAction.apply)
}

/**
  * 訊息模板 (Template Messages)
  *
  * @param `type`  模板類型
  * @param image   圖片網址
  * @param title   標題
  * @param text    內文
  * @param actions 動作內容
  **/
case class ChatTemplateMsg(`type`: TemplateType,
                           image: Option[String] = None,
                           title: Option[String] = None,
                           text: Option[String] = None,
                           actions: List[TemplateAction])

object ChatTemplateMsg {
  /**
   * When reading, type and actions must be present, while an absent image, title or text reads as
   * None.
   */
  implicit val ChatTemplateMsgF = jsonFormat5(ChatTemplateMsg.apply)
}

case class BroadcastTemplateMsg(`type`: TemplateType,
                                pidList: List[String],
                                msg: Map[String, String]
                               )

object BroadcastTemplateMsg {
  /**
   * pidList and msg are both required, and msg is a flat string-to-string map.
   */
  implicit val BroadcastTemplateMsgF = jsonFormat3(BroadcastTemplateMsg.apply)
}
