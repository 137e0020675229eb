/*
 * Enumerates the kinds of chat event and maps each one to and from its JSON string, which is the
 * case object's name.
 */
package com.telsavio.nim.model.ChatApi

import spray.json._

sealed trait ChatType
object ChatType {
  case object Message extends ChatType
  case object Follow extends ChatType
  case object Unfollow extends ChatType
  case object Join extends ChatType
  case object Leave extends ChatType
  case object Postback extends ChatType
  case object Unknown extends ChatType

  /**
   * A new kind must also be added here, because both maps and parse are built from this set.
   */
  val allValues: Set[ChatType] = Set(Message, Follow, Unfollow, Join, Leave, Postback, Unknown)
  val nameMap: Map[ChatType, String] = allValues.map(e => (e, e.toString)).toMap
  val reverseMap = nameMap.map(_.swap)

  implicit object ChatbotTypeJsonFormat extends RootJsonFormat[ChatType] {
    override def read(json: JsValue): ChatType = {
      // A non-string value fails the cast with a ClassCastException, while an unknown name raises
      // a deserialization error.
      val name = json.asInstanceOf[JsString].value
      reverseMap.get(name) match {
        case Some(c) => c
        case None => deserializationError("ChatType expected")
      }
    }

    override def write(t: ChatType): JsValue = JsString(nameMap(t))
  }

  /**
   * Unlike read, a name that matches no kind maps to Unknown instead of failing.
   */
  def parse(str: String): ChatType = allValues.find(_.toString == str).getOrElse(Unknown)
}
