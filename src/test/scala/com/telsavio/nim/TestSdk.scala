package com.telsavio.nim

import java.io.ByteArrayOutputStream
import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import com.telsavio.nim.sdkinterface.{FreePPAgentDelegate, FreePPAgentInterfaceImpl}
import com.telsavio.nim.server.SDKServer

import scala.concurrent.Await
import scala.concurrent.duration._

/** The one SDK the tests start in this JVM, with a delegate that records each callback. */
object TestSdk {
  val appId = "test-app"
  val appKey = "test-key"
  val accessToken = "test-token"

  val callbacks = new LinkedBlockingQueue[List[String]]()

  object RecordingDelegate extends FreePPAgentDelegate {
    def OnRecieveChatApiMsg(ChatApiMsg: String): Unit = callbacks.put(List("OnRecieveChatApiMsg", ChatApiMsg))
    def onReceiveRuleApiMsg(RuleApiMsg: String): Unit = callbacks.put(List("onReceiveRuleApiMsg", RuleApiMsg))
    def onReceiveRuleDynamicApiMsg(RuleDynamicApiMsg: String): Unit = callbacks.put(List("onReceiveRuleDynamicApiMsg", RuleDynamicApiMsg))
    def onReceiveHttpResponse(apiName: String, respCode: Int, respJson: String): Unit =
      callbacks.put(List("onReceiveHttpResponse", apiName, respCode.toString, respJson))
  }

  lazy val restPort: Int = SDKServer.getPort

  lazy val agent: FreePPAgentInterfaceImpl = {
    val impl = new FreePPAgentInterfaceImpl(RecordingDelegate)
    assert(impl.init("testbot", appId, appKey, UUID.randomUUID.toString, UUID.randomUUID.toString, accessToken, restPort))
    Await.result(impl.restBinding.get, 20.seconds)
    impl
  }

  /** The next callback the delegate got, or null after the timeout. */
  def nextCallback(timeout: Duration = 10.seconds): List[String] = callbacks.poll(timeout.toMillis, TimeUnit.MILLISECONDS)

  /** Posts a JSON body to the SDK's REST service; answers the status and the body. */
  def post(path: String, body: String, headers: (String, String)*): (Int, String) = {
    agent
    val conn = new URL(s"http://${SDKServer.getIp}:$restPort$path").openConnection().asInstanceOf[HttpURLConnection]
    conn.setRequestMethod("POST")
    conn.setDoOutput(true)
    conn.setRequestProperty("Content-Type", "application/json")
    headers.foreach { case (k, v) => conn.setRequestProperty(k, v) }
    conn.getOutputStream.write(body.getBytes(UTF_8))
    val status = conn.getResponseCode
    val in = if (status < 400) conn.getInputStream else conn.getErrorStream
    val out = new ByteArrayOutputStream()
    if (in != null) { val buf = new Array[Byte](4096); Iterator.continually(in.read(buf)).takeWhile(_ >= 0).foreach(out.write(buf, 0, _)) }
    (status, out.toString("UTF-8"))
  }
}
