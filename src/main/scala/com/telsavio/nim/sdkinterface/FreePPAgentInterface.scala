/*
 * Connects a host application to the bot runtime. The host passes a delegate to the constructor,
 * calls init once, then issues commands. init copies the credentials into shared SDKServer fields
 * and starts a clustered actor system that lists its own address as the only seed node. It then
 * creates one bot processor actor keyed "middlebot" and binds an HTTP server over that map. Each
 * command method sends its own name concatenated with the payload, as a plain string, to
 * SDKServer.currentActor. A JVM shutdown hook unbinds the HTTP server, leaves the cluster and
 * terminates the actor system.
 */
package com.telsavio.nim.sdkinterface

import akka.actor._
import akka.cluster.Cluster
import akka.http.scaladsl.Http.ServerBinding
import akka.util.Timeout
import com.telsavio.nim.processor.{BotSettings, MiddleBotProcessor}
import com.typesafe.scalalogging.StrictLogging
import com.telsavio.nim.server.SDKServer

import scala.concurrent.Future
import java.util.UUID

import scala.concurrent.duration._
import scala.util.{Failure, Success}

/**
 * Callbacks the host implements to receive chat, rule and HTTP-response traffic.
 */
trait FreePPAgentDelegate {
  def OnRecieveChatApiMsg(ChatApiMsg: String) : Unit
  def onReceiveRuleApiMsg(RuleApiMsg: String) : Unit
  def onReceiveRuleDynamicApiMsg(RuleDynamicApiMsg: String) : Unit
  def onReceiveHttpResponse(apiName: String, respCode: Int, respJson: String): Unit
}

trait FreePPAgentInterface {
  def init(agentName: String, appId: String, appKey: String, domainId: String, agentId: String, accessToken: String, restPort: Int): Boolean

  def sendChatCmd(msg: String):Unit

  def sendRuleCmd(ruleCmdStr: String) : Unit

  def setMenu(menuString: String) : Unit

  def setQuickCmd(quickcmdString: String) : Unit

  def getOauthToken(getTokenStr: String) : Unit

  def refreshToken(refreshTokenStr: String) : Unit

  def getProfile(oauthToken: String) : Unit

}

class FreePPAgentInterfaceImpl(agentdelegate: FreePPAgentDelegate) extends FreePPAgentInterface with StrictLogging {
  implicit val apiTimeout = Timeout(30 seconds)

  // Stored in a shared SDKServer field at construction, so creating a second instance replaces the
  // delegate for all of them.
  SDKServer.agentdelegate = agentdelegate

  var restBinding: Option[Future[ServerBinding]] = None
  var restSecureBinding: Option[Future[ServerBinding]] = None
  var system: Option[ActorSystem] = None

  /**
   * Processor name to actor, handed to the HTTP server; start fills it with the single "middlebot"
   * entry.
   */
  var botProcessors = scala.collection.immutable.Map.empty[String, ActorRef]

  def init(agentName: String, appId: String, appKey: String, domainId: String, agentId: String, accessToken: String, restPort: Int): Boolean = {
    SDKServer.agentName = agentName
    SDKServer.appId = appId
    SDKServer.appKey = appKey
    SDKServer.domainId = domainId
    SDKServer.agentId = agentId
    SDKServer.accesstoken = accessToken

    start(agentName, appId, appKey, domainId, agentId, accessToken, restPort)

    // Returns true once start returns, even if the HTTP bind later fails; a malformed domainId or
    // agentId makes UUID.fromString throw, and that exception propagates instead of yielding
    // false.
    return true
  }

  /**
   * The prefix and payload are joined with no separator, so sendChatCmd("hi") sends
   * "sendChatCmdhi", and the receiver must strip the prefix.
   */
  def sendChatCmd(msg: String):Unit =  SDKServer.currentActor ! "sendChatCmd" + msg

  def sendRuleCmd(ruleCmdStr: String) : Unit = SDKServer.currentActor !  "sendRuleCmd" + ruleCmdStr

  def setMenu(menuString: String) : Unit = SDKServer.currentActor ! "setMenu" + menuString

  def setQuickCmd(quickcmdString: String) : Unit = SDKServer.currentActor ! "setQuickCmd" + quickcmdString

  def getOauthToken(getTokenStr: String) : Unit  = SDKServer.currentActor ! "getOauthToken" + getTokenStr

  def refreshToken(refreshTokenStr: String) : Unit = SDKServer.currentActor ! "refreshToken" + refreshTokenStr

  def getProfile(oauthToken: String) : Unit = SDKServer.currentActor ! "getProfile" + oauthToken

  private def start(agentName: String, appId: String, appKey: String, domainId: String, agentId: String, accessToken: String, restPort: Int):Unit = {

    val seedIp = SDKServer.getIp

    val seedPort = SDKServer.seedPort
    // Seed and bind address come from the same call, so the node seeds itself as a one-node
    // cluster.
    val ip = SDKServer.getIp

    val seedNodes = List(
      SDKServer.makePath(seedIp, seedPort)
    )

    val actorSystem = SDKServer.createActorSystem(seedIp, seedPort, List("middlebot"), seedNodes)
    implicit val ec = actorSystem.dispatcher
    // Three-second timeout used only inside BotSettings, separate from the 30-second apiTimeout
    // given to the HTTP server.
    val rpcTimeout = Timeout(3 seconds)


    system = Some(actorSystem)
    logger.info("Starting " + SDKServer.actorSystemName +" Service")
    //starting the bot processor
    botProcessors = Map[String, ActorRef](
      ("middlebot", SDKServer.createBotProcessor(BotSettings("middlebot", jscToken = accessToken, dmid = UUID.fromString(domainId), agid = UUID.fromString(agentId),appid = appId, appkey = appKey, rpcTimeout = rpcTimeout), agentName, classOf[MiddleBotProcessor])(actorSystem))
    )

    restBinding = Some(SDKServer.createHttpServer(ip, restPort, botProcessors)(actorSystem, ec, apiTimeout))
    // Bind failure is only logged; nothing is retried and the actor system keeps running.
    restBinding.get.onComplete {
      case Success(b) =>
        logger.info(s"REST service started on interface ${ip}:" + restPort)
      case Failure(t) =>
        logger.info(s"REST service binding failed: ${t.getMessage}")
    }

    // Registered after system is assigned, which the stop hook relies on.
    sys.addShutdownHook(stop())
  }

  private def stop() {
    // system is Some here because the hook only exists once start has set it.
    implicit val ec = system.get.dispatcher

    logger.info("Service is going down")
    for {
      r <- restBinding
    } yield {
      logger.info("Service is going down => stopping all REST services")
      r.flatMap(_.unbind()).foreach { _ => logger.info("REST service stopped") }
      restSecureBinding.foreach(_.flatMap(_.unbind()).foreach { _ => logger.info("REST Secure service stopped") })
    }

    system.map(x => {
      // Leaves the cluster before terminating the actor system.
      Cluster(x).leave(Cluster(x).selfAddress)
      x.terminate()
    })

    logger.info("Service is stopped")
  }
}
