/*
 * Posts JSON to the running SDK's REST endpoints and checks, through TestSdk's callback queue,
 * which delegate method fires and with what payload. Chat events must carry an HMAC of their
 * re-serialised form. Rule actions and dynamic-option queries are forwarded with the slug from the
 * path.
 */
package com.telsavio.nim

import com.telsavio.nim.command.api.ChatApi
import com.telsavio.nim.server.SDKServer
import org.junit.Assert._
import org.junit.{Before, Test}
import spray.json._

import scala.concurrent.duration._

/** What the platform posts to the SDK's REST service reaches the delegate. */
class InboundJobsTest {
  import TestSdk._

  /**
   * Touching agent forces init, so the REST service is bound. Clearing then drops callbacks left
   * over from earlier tests.
   */
  @Before def drain(): Unit = { agent; callbacks.clear() }

  val chatEvent = """{"events":[{"type":"Message","timestamp":1700000000000,""" +
    """"source":{"type":"Profile","pid":"2b3c4d5e-0000-4000-8500-000000000001"},"message":{"type":"Text","value":"hello"}}]}"""

  @Test def signedChatEventReachesDelegate(): Unit = {
    // The HMAC is taken over the event as read and written back, not over the raw posted text. The
    // delegate's cmd payload is this same form.
    val signed = ChatApi.CommandJsonFormat.read(chatEvent.parseJson).toJson.compactPrint
    val signature = SDKServer.hmac256(appKey, signed)

    // A bad signature gets 401 with an empty body, and no callback arrives within 500 ms.
    assertEquals((401, ""), post("/middlebot/3rd/v1/chatevent", chatEvent, "X-JoinMe-Signature" -> "d3Jvbmc="))
    assertNull(nextCallback(500.millis))

    assertEquals((200, "{}"), post("/middlebot/3rd/v1/chatevent", chatEvent, "X-JoinMe-Signature" -> signature))
    assertEquals(List("OnRecieveChatApiMsg", s"""{"accessToken":"$signature","cmd":$signed}"""), nextCallback())
  }

  @Test def ruleActionReachesDelegateWithSlug(): Unit = {
    val action = """{"actionFields":{"size":"L"},"actId":"a1"}"""
    assertEquals((200, "{}"), post("/middlebot/3rd/v1/actions/order-pizza", action))
    assertEquals(List("onReceiveRuleApiMsg", s"""{"slug":"order-pizza","cmd":$action}"""), nextCallback())
  }

  @Test def dynamicOptionsQueryReachesDelegateWithSlug(): Unit = {
    val query = """{"user":{"pid":"p1"}}"""
    assertEquals((200, "{}"), post("/middlebot/3rd/v1/actions/order-pizza/fields/size/options", query))
    assertEquals(List("onReceiveRuleDynamicApiMsg", s"""{"slug":"order-pizza","cmd":$query}"""), nextCallback())
  }
}
