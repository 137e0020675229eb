/*
 * Carries one error message, with a spray-json format that reads and writes it as a one-field JSON
 * object.
 */
package com.telsavio.nim.model.ChatApi

import com.telsavio.nim.command.ExtendedJsonProtocol

import spray.json.RootJsonFormat

final case class DoActionError(message: String)
object DoActionError {
	import ExtendedJsonProtocol._
	implicit val DoActionErrorF: RootJsonFormat[DoActionError] = jsonFormat1(DoActionError.apply)
}
