/*
 * Sets up a clustered Akka actor system that hosts bot processor actors, exposes each processor
 * over HTTP, and supplies helpers for the local address, a free port and HMAC-SHA256 signing. The
 * calls run in order: createActorSystem builds the system, createBotProcessor spawns processors
 * inside it as the implicit system, and createHttpServer turns a name-to-actor map into routes.
 * Each route forwards its request to its actor with the ask pattern and casts the reply to the
 * API's result type. Mutable vars on the object hold shared agent state, including the most
 * recently created processor.
 */
package com.telsavio.nim.server

import akka.actor.{ActorRef, ActorSystem, Props}
import akka.pattern._
import akka.http.scaladsl.Http
import akka.http.scaladsl.Http.ServerBinding
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.RouteResult.route2HandlerFlow
import akka.stream.ActorMaterializer
import com.telsavio.nim.command.api._
import com.telsavio.nim.processor._
import com.telsavio.nim.sdkinterface.{FreePPAgentDelegate, FreePPAgentInterfaceImpl}
import com.telsavio.nim.service._
import com.typesafe.config.ConfigFactory
import com.typesafe.scalalogging.StrictLogging

import java.net.{InetAddress, NetworkInterface, ServerSocket}
import scala.collection.JavaConverters._
import java.util.Base64
import java.nio.charset.StandardCharsets

import javax.crypto.spec.SecretKeySpec
import javax.crypto.Mac
import scala.concurrent.{ExecutionContext, Future}

object SDKServer extends  com.typesafe.scalalogging.StrictLogging{

  val b64encoder = Base64.getEncoder()
  var agentdelegate: FreePPAgentDelegate = null
  var joinmeAgentInterfaceImpl : FreePPAgentInterfaceImpl= null
  var currentActor : ActorRef = null
  val jmcserver = sys.props.getOrElse("jmcserver", "http://server.example:80")
  val jscserver = sys.props.getOrElse("jscserver", "http://lb.example:80")
  val oauthserver = sys.props.getOrElse("oauthserver", "http://server.example:8080")

  val seedPort = 2559
  var agentName = ""
  var appId = ""
  var appKey = ""
  var domainId = ""
  var agentId = ""
  var accesstoken =""
  val actorSystemName = "JAgentSDK"

   def getIp :String = {
    // Drops interfaces that are down or whose lowercased name starts with "br".
    val netIf = NetworkInterface.getNetworkInterfaces.asScala
      .filter(i => i.isUp && !i.getName.toLowerCase.startsWith("br"))
      .toSeq

    val ipAddresses = netIf.flatMap(_.getInetAddresses.asScala.toSeq)

    // Takes the first address whose text contains a dot (IPv4 form) and is neither loopback nor
    // link-local. If none qualifies, it falls back to InetAddress.getLocalHost.
    val address = ipAddresses.find { address =>
      val host = address.getHostAddress
      host.contains(".") && !address.isLoopbackAddress && !address.isLinkLocalAddress
    }.getOrElse(InetAddress.getLocalHost)

    address.getHostAddress
  }

  // binds an ephemeral socket to find a free port
  def getPort: Int = {
    // Port 0 makes the OS choose any free port, which getLocalPort then reports.
    val socket = new ServerSocket(0)
    val port = socket.getLocalPort
    socket.close()
    port
  }

  def makePath(ip: String, port: Int) = s"akka.tcp://${actorSystemName}@${ip}:${port}"
  def createActorSystem(seedIp: String, seedPort: Int, roles: List[String], seedNodes: List[String], name: String = actorSystemName): ActorSystem = {
    // Renders a HOCON list, so List("a","b") becomes ["a","b"] and an empty list becomes [].
    def parseStringList(list: List[String]): String = {
      if (list.isEmpty) "[]"
      else list.mkString("[\"", "\",\"", "\"]")
    }
    // An empty seed list gives an empty string, which parses to an empty config, so no seed-nodes
    // key is set at all.
    def addSeedNodes(s: List[String]) = if (s.isEmpty) ""
                                              else s"akka.cluster.seed-nodes=${parseStringList(s)}"

    val config = ConfigFactory.parseString(s"akka.remote.netty.tcp.hostname=$seedIp")
      .withFallback(ConfigFactory.parseString("akka.actor.provider=cluster"))
      .withFallback(ConfigFactory.parseString(s"akka.remote.netty.tcp.port=0"))
      .withFallback(ConfigFactory.parseString(s"akka.remote.netty.tcp.bind-hostname=0.0.0.0"))
      .withFallback(ConfigFactory.parseString(s"akka.remote.netty.tcp.bind-port=$seedPort"))
      .withFallback(ConfigFactory.parseString("akka.cluster.roles=" + parseStringList(roles)))
      .withFallback(ConfigFactory.parseString(addSeedNodes(seedNodes)))

    logger.info(s"[node]: create ActorSystem [${makePath(seedIp, seedPort)}] with roles ${parseStringList(roles)}, seed-nodes=${parseStringList(seedNodes)}")
    ActorSystem(name, config)
  }

  /**
   * Props(processor, settings) builds the class reflectively with settings as its constructor
   * argument. Each name must be unused among top-level actors, or actorOf throws. Every call
   * overwrites currentActor.
   */
  def createBotProcessor(settings:BotSettings,name: String, processor: Class[_ <: BotProcessor])(implicit actorSystem:ActorSystem): ActorRef = {
     val props = Props(processor,settings)
     currentActor = actorSystem.actorOf(props,name)
     currentActor
  }

  import akka.util.Timeout
  /**
   * The future fails with AskTimeoutException if no reply arrives within t, and with
   * ClassCastException if the reply is not a ChatApi.Result. The next two handlers behave the same
   * way.
   */
  def chatHandler(processor: ActorRef)(implicit t: Timeout): ChatApi.Command => Future[ChatApi.Result] = req => (processor ? req).mapTo[ChatApi.Result]
  def ruleHandler(processor: ActorRef)(implicit t: Timeout):RuleApi.Command => Future[RuleApi.Result] = req => (processor ? req).mapTo[RuleApi.Result]
  def ruleDynamicHandler(processor: ActorRef)(implicit t: Timeout):RuleDynamicApi.Command => Future[RuleDynamicApi.Result] = req => (processor ? req).mapTo[RuleDynamicApi.Result]


  def createHttpServer(interface: String, port: Int , processors:Map[String,ActorRef])(implicit actorSystem:ActorSystem,ec: ExecutionContext,timeout: akka.util.Timeout): Future[ServerBinding] ={
    implicit val m = ActorMaterializer()
    // Each name gets three versioned services joined with ~. reduce throws on an empty map, so
    // processors must hold at least one entry.
    val route = processors.map{ case (name, bot) =>
        ChatApiService(chatHandler(bot),name,Some("v1")) ~
        RuleApiService(ruleHandler(bot),name,Some("v1"))~
       RuleDynamicApiService(ruleDynamicHandler(bot),name,Some("v1"))
    }.reduce(_ ~ _)
    // The returned future completes once the server is listening on interface:port.
    Http(actorSystem).bindAndHandle(route, interface, port)

  }

  def hmac256(key:String,  data:String):String = {
    logger.info("hmac256 data="+data)
    val Algorithm = "HmacSHA256"
    // The key bytes use the platform default charset, while the data below is encoded as UTF-8.
    val signingKey = new SecretKeySpec(key.getBytes(), Algorithm);
    val mac = Mac.getInstance(Algorithm);
    mac.init(signingKey);
    // The 32-byte SHA-256 MAC encodes to a 44-character Base64 string.
    val returnStr = b64encoder.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)))
    logger.debug("local calculate x-joinme-signature ="+ returnStr)
    returnStr
  }

}
