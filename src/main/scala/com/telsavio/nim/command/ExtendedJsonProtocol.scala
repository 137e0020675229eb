/*
 * Adds implicit UUID and URL formats to DefaultJsonProtocol's, so importing ExtendedJsonProtocol._
 * brings them all into scope. Each reads back only a JSON string and rejects any other JSON value
 * with deserializationError.
 */
package com.telsavio.nim.command

import java.net.URL
import java.util.UUID

import spray.json._

/**
 * spray-json's standard formats plus UUID and URL, each written as a JSON string.
 */
object ExtendedJsonProtocol extends DefaultJsonProtocol {

  implicit object UUIDJsonFormat extends JsonFormat[UUID] {
    def write(id: UUID): JsValue = JsString(id.toString)
    def read(json: JsValue): UUID = json match {
      // A string that is not a valid UUID fails inside UUID.fromString with
      // IllegalArgumentException, not through deserializationError.
      case JsString(s) => UUID.fromString(s)
      case _ => deserializationError("UUID expected")
    }
  }

  implicit object URLJsonFormat extends JsonFormat[URL] {
    def write(url: URL): JsValue = JsString(url.toString)
    def read(json: JsValue): URL = json match {
      case JsString(s) => new URL(s)
      case _ => deserializationError("URL expected")
    }
  }
}
