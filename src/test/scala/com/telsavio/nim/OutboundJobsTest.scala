/*
 * Calls each interface method against TestSdk's recording platform server and checks the request
 * sent (method, path, Authorization, body) and the onReceiveHttpResponse callback. Chat, menu,
 * shortcut and profile calls send the bearer access token, token calls send Basic appId:appKey,
 * and sendRuleCmd sends none. Token calls must keep grants and answers out of the captured log.
 * Failures must report the HTTP status and its reason.
 */
package com.telsavio.nim

import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import java.util.concurrent.TimeUnit.SECONDS

import akka.http.scaladsl.model.StatusCodes.ServiceUnavailable
import org.junit.Assert._
import org.junit.{Before, Test}

import scala.collection.JavaConverters._

/** Each interface call posts to the platform's server and reports the answer to the delegate. */
class OutboundJobsTest {
  import TestSdk._

  val bearer = s"Bearer $accessToken"
  /**
   * HTTP Basic credentials: Base64 of "appId:appKey", here "test-app:test-key".
   */
  val basic = "Basic " + Base64.getEncoder.encodeToString(s"$appId:$appKey".getBytes(UTF_8))

  /**
   * Each test starts from empty queues, a 200 reply status and an empty log capture. logged.list
   * is cleared under the appender's own monitor, the one logback holds while appending.
   */
  @Before def reset(): Unit = { agent; callbacks.clear(); requests.clear(); replyStatus = 200; logged.synchronized(logged.list.clear()) }

  private def assertCall(call: String, method: String, path: String, auth: String, body: String): Unit = {
    assertEquals(List(method, path, auth, body), requests.poll(10, SECONDS))
    // A successful call reports code 0 rather than the HTTP status, with the server's body passed
    // through unchanged.
    assertEquals(List("onReceiveHttpResponse", call, "0", s"""{"answered":"$path"}"""), nextCallback())
  }

  /** The token calls' grants and answers carry codes and tokens, which stay out of the log. */
  private def assertNotLogged(texts: String*): Unit =
    // Copies the list under the lock, then checks that no logged message contains any of the
    // texts.
    logged.synchronized(logged.list.asScala.toList).map(_.getFormattedMessage).foreach(m => texts.foreach(t => assertFalse(m, m.contains(t))))

  @Test def sendChatCmd(): Unit = {
    val msg = """{"to":"2b3c4d5e-0000-4000-8500-000000000001","messages":[{"type":"Text","value":"hi"}]}"""
    agent.sendChatCmd(msg)
    assertCall("sendChatCmd", "POST", "/jsc/v1/chat/push", bearer, msg)
  }

  @Test def sendRuleCmd(): Unit = {
    val reply = """{"actId":"a1","status":"done"}"""
    agent.sendRuleCmd(reply)
    assertCall("sendRuleCmd", "POST", "/jsc/v1/action/reply", "", reply)
  }

  @Test def setMenu(): Unit = {
    val menu = """{"type":"Menu","actions":[]}"""
    agent.setMenu(menu)
    assertCall("setMenu", "POST", "/bot/v1/menu/set", bearer, menu)
  }

  @Test def setQuickCmd(): Unit = {
    val shortcuts = """{"shortcuts":[{"label":"Order"}]}"""
    agent.setQuickCmd(shortcuts)
    assertCall("setQuickCmd", "POST", "/bot/v1/shortcut/set", bearer, shortcuts)
  }

  @Test def getOauthToken(): Unit = {
    val grant = """{"grant_type":"authorization_code","code":"c1"}"""
    agent.getOauthToken(grant)
    assertCall("getOauthToken", "POST", "/provider/token", basic, grant)
    assertNotLogged(grant, """{"answered":"/provider/token"}""")
  }

  @Test def refreshToken(): Unit = {
    val grant = """{"grant_type":"refresh_token","refresh_token":"r1"}"""
    agent.refreshToken(grant)
    assertCall("refreshToken", "POST", "/provider/token", basic, grant)
    assertNotLogged(grant, """{"answered":"/provider/token"}""")
  }

  @Test def getProfile(): Unit = {
    agent.getProfile("t1")
    // The token goes into the path, and the GET has an empty body.
    assertCall("getProfile", "GET", "/bot/v1/OAuth/profile/t1/get", bearer, "")
  }

  @Test def failedAnswersReachDelegateWithStatusAndReason(): Unit = {
    replyStatus = 503
    // More failures than the client's pool has connections, so each one must give its connection back.
    (1 to 5).foreach { _ =>
      agent.getOauthToken("{}")
      // On failure the code is the HTTP status and the text is that status's standard reason, not
      // the response body.
      assertEquals(List("onReceiveHttpResponse", "getOauthToken", "503", ServiceUnavailable.defaultMessage), nextCallback())
    }
  }
}
