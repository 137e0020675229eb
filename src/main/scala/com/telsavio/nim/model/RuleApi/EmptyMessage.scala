/*
 * Carries one message string, read and written as JSON through the companion's implicit spray-json
 * format.
 */
package com.telsavio.nim.model.RuleApi

import com.telsavio.nim.command.ExtendedJsonProtocol

import spray.json.RootJsonFormat

final case class EmptyMessage(message: String)
object EmptyMessage {
	import ExtendedJsonProtocol._
	implicit val EmptyMessageF: RootJsonFormat[EmptyMessage] = jsonFormat1(EmptyMessage.apply)
}
