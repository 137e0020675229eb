/*
 * Holds status and message strings with an implicit two-field JSON format.
 */
package com.telsavio.nim.model.RuleApi
import com.telsavio.nim.command.ExtendedJsonProtocol._
final case class RequestSuccess(status: String, message: String)
object RequestSuccess {implicit val RequestSuccessF = jsonFormat2(RequestSuccess.apply)}
