/*
 * Holds an applet link, its creator, optional associate and group ids, a transId and a message,
 * plus its spray-json format.
 */
package com.telsavio.nim.model.ChatApi

import java.net.URL
import java.util.UUID

import com.telsavio.nim.command.ExtendedJsonProtocol._
import spray.json._

case class AppletInfo(url: URL, creator: UUID, associate: Option[UUID], group: Option[UUID], transId: String, msg: Option[String])
object AppletInfo {
  implicit val AppletInfoF = jsonFormat6(AppletInfo.apply)
}
