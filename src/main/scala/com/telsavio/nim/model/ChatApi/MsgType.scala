/*
 * Lists chat message kinds as case objects and maps each to and from its name, for strict JSON
 * reading and lenient string parsing.
 */
package com.telsavio.nim.model.ChatApi

import spray.json._

sealed trait MsgType
object MsgType {
  case object Text extends MsgType
  case object Sticker extends MsgType
  case object Image extends MsgType
  case object Audio extends MsgType
  case object Video extends MsgType
  case object Applet extends MsgType
  case object Empty extends MsgType
  case object AnyFile extends MsgType
  case object Rule extends MsgType
  case object Template extends MsgType

  val validValues = Set(Text, Sticker, Image, Audio, Video, Applet, Empty, AnyFile, Rule, Template)
  /**
   * A case object's toString is its name, so Text maps to "Text"; reverseMap inverts this for
   * lookups.
   */
  val nameMap: Map[MsgType, String] = validValues.map(t => (t, t.toString)).toMap
  val reverseMap = nameMap.map(_.swap)

  implicit object MsgTypeJsonFormat extends RootJsonFormat[MsgType] {

    override def read(json: JsValue) = {
      // Non-string JSON fails here with a ClassCastException before any lookup.
      val name = json.asInstanceOf[JsString].value
      reverseMap.get(name) match {
        case Some(c) => c
        case None => deserializationError("MsgType expected")
      }
    }

    override def write(t: MsgType): JsValue = JsString(nameMap(t))

  }

  /**
   * Unlike read, unknown names fall back to Empty, so parse("Gif") yields Empty.
   */
  def parse(str: String): MsgType = reverseMap.getOrElse(str, Empty)

}
