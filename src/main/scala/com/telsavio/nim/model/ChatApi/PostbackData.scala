/*
 * Holds one data string, which the companion's implicit spray-json format writes as a single-field
 * object.
 */
package com.telsavio.nim.model.ChatApi

import com.telsavio.nim.command.ExtendedJsonProtocol

import spray.json.RootJsonFormat

case class PostbackData(data:String)
object PostbackData{
  import ExtendedJsonProtocol._
  implicit val PostbackDataF:RootJsonFormat[PostbackData]=jsonFormat1(PostbackData.apply)
}
