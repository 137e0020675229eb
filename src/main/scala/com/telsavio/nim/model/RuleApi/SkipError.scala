/*
 * Same status-and-message shape as RequestSuccess, with its own implicit JSON format.
 */
package com.telsavio.nim.model.RuleApi
import com.telsavio.nim.command.ExtendedJsonProtocol._
final case class SkipError(status: String, message: String)
object SkipError {implicit val SkipErrorF = jsonFormat2(SkipError.apply)}
