package com.telsavio.nim

import java.net.{HttpURLConnection, InetSocketAddress, URL}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import com.telsavio.nim.sdkinterface.{FreePPAgentDelegate, FreePPAgentInterfaceImpl}
import com.telsavio.nim.server.SDKServer
import org.slf4j.LoggerFactory

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.io.Source

/**
 * The one SDK the tests start in this JVM, with a delegate that records each callback, and a
 * recording server on 127.0.0.1 that the SDK's outbound calls are pointed at. Tests touch this
 * object before SDKServer, which reads the server settings once.
 */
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

  /** Each request the platform server got: method, path, Authorization and body. */
  val requests = new LinkedBlockingQueue[List[String]]()
  /** The status it answers, with the body {"answered":"<path>"}, chunked so the SDK reads it as a stream. */
  @volatile var replyStatus = 200

  private val platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  platform.createContext("/", (ex: HttpExchange) => {
    val path = ex.getRequestURI.getPath
    requests.put(List(ex.getRequestMethod, path, Option(ex.getRequestHeaders.getFirst("Authorization")).getOrElse(""),
      Source.fromInputStream(ex.getRequestBody, "UTF-8").mkString))
    val answer = s"""{"answered":"$path"}""".getBytes(UTF_8)
    ex.sendResponseHeaders(replyStatus, 0)
    ex.getResponseBody.write(answer)
    ex.close()
  })
  platform.start()
  Seq("jscserver", "jmcserver", "oauthserver").foreach(sys.props(_) = s"http://127.0.0.1:${platform.getAddress.getPort}")

  /** What the SDK logs, one message each. */
  val logged = new ListAppender[ILoggingEvent]
  logged.start()
  LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).asInstanceOf[Logger].addAppender(logged)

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
    val in = Option(if (status < 400) conn.getInputStream else conn.getErrorStream)
    (status, in.map(Source.fromInputStream(_, "UTF-8").mkString).getOrElse(""))
  }
}
