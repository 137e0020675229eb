/*
 * Pulls the CustomLayout from the root logger's CONSOLE appender, as logback.xml sets it up, and
 * checks how it rewrites messages. ApiRouter request lines and phantom query lines become key =
 * "value" lists with "None" for absent parts, and an unmatched phantom line gets a marker. Lines
 * from other loggers pass through unchanged. It also checks ApiPattern.parseApi on WS request and
 * response JSON.
 */
package com.telsavio.nim.model.log

import ch.qos.logback.classic.spi.LoggingEvent
import ch.qos.logback.classic.{Level, Logger, LoggerContext}
import ch.qos.logback.core.ConsoleAppender
import ch.qos.logback.core.encoder.LayoutWrappingEncoder
import org.junit.Assert._
import org.junit.Test
import org.slf4j.LoggerFactory

/** The log layout as logback.xml configures it, and the API patterns it rests on. */
class LogLayoutTest {

  private val context = LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]
  private val layout = {
    // Each cast throws ClassCastException if logback.xml configures a different appender, encoder
    // or layout class.
    context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).getAppender("CONSOLE").asInstanceOf[ConsoleAppender[_]].getEncoder
      .asInstanceOf[LayoutWrappingEncoder[_]].getLayout.asInstanceOf[CustomLayout]
  }

  /** The line the layout prints, less the date and time. */
  private def line(loggerName: String, msg: String): String = {
    // drop(24) strips the date-time prefix the layout prints first, and the expected strings
    // assume that prefix is exactly 24 characters.
    layout.doLayout(new LoggingEvent(classOf[Logger].getName, context.getLogger(loggerName), Level.INFO, msg, null, null)).drop(24)
  }

  @Test def layoutRewritesApiRouterAndPhantomLines(): Unit = {
    // "SystemApiRequest {c1} {5} {login(user=bob)}" maps to CID c1, TAG 5, API login and VALUE
    // user=bob. PID and APIRESULT have no source and print None.
    assertEquals("INFO  com.telsavio.ApiRouter - ACTION = \"REQUEST\", TYPE = \"SYS\", API = \"login\", APIRESULT = \"None\", " +
      "TAG = \"5\", CID = \"c1\", PID = \"None\", VALUE = \"user=bob\"\n",
      line("com.telsavio.ApiRouter", "SystemApiRequest {c1} {5} {login(user=bob)}"))

    assertEquals("INFO  com.outworkers.phantom - CMD = \"SELECT\", DB = \"users\", SELECT = \"*\", UPDATESET = \"None\", " +
      "INSERTINTO = \"None\", VALUES = \"None\", TTL = \"None\", WHERE = \"id = 5\", AND = \"None\", AND2 = \"None\", " +
      "AND3 = \"None\", LIMIT = \"None\"\n",
      line("com.outworkers.phantom", "Executing query: SELECT * FROM ks.users WHERE id = 5;"))

    // Checks that the $ in the inserted value comes through literally.
    assertEquals("INFO  com.outworkers.phantom - CMD = \"INSERT\", DB = \"users\", SELECT = \"None\", UPDATESET = \"None\", " +
      "INSERTINTO = \"id, name\", VALUES = \"5, 'pay $5'\", TTL = \"None\", WHERE = \"None\", AND = \"None\", AND2 = \"None\", " +
      "AND3 = \"None\", LIMIT = \"None\"\n",
      line("com.outworkers.phantom", "Executing query: INSERT INTO ks.users (id, name) VALUES(5, 'pay $5');"))

    // A phantom message that is no query is kept, with [Can not parsed] inserted after its first
    // word.
    assertEquals("INFO  com.outworkers.phantom - Connected; [Can not parsed] 3 hosts\n",
      line("com.outworkers.phantom", "Connected; 3 hosts"))

    // Only the ApiRouter logger is rewritten, so the same text from another logger passes through.
    assertEquals("INFO  com.telsavio.Other - SystemApiRequest {c1} {5} {login()}\n",
      line("com.telsavio.Other", "SystemApiRequest {c1} {5} {login()}"))
  }

  @Test def parseApiRewritesRequestsAndResponses(): Unit = {
    val api = new ApiPattern {}
    val request = """ApiRequest WS {"cid":"c1","tag":7,"cmd":{"type":"login","value":{"user":"bob"}}}"""
    // Text before the API message is kept. VALUE is the inner value object's contents without
    // braces, in quotes.
    assertEquals("""at ACTION = "REQUEST", TYPE = "WS", API = "login", APIRESULT = "None", TAG = "7", CID = "c1", PID = "None", VALUE = ""user":"bob""""",
      api.parseApi("at " + request, request))

    val response = """ApiResponse WS {"tag":7,"rlt":{"type":"Login.Success","value":{"uid":"u1"}}}"""
    // The result type "Login.Success" splits at the dot into API Login and APIRESULT Success. The
    // response has no cid, so CID is None.
    assertEquals("""at ACTION = "RESPONSE", TYPE = "WS", API = "Login", APIRESULT = "Success", TAG = "7", CID = "None", PID = "None", VALUE = ""uid":"u1""""",
      api.parseApi("at " + response, response))
  }
}
