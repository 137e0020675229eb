/*
 * Defines an actor behaviour that answers typed chat, rule and dynamic-rule envelopes and also
 * relays plain string messages to remote HTTP endpoints. Envelopes go to abstract process methods,
 * which the implementing actor supplies, and their futures are piped back to the sender. A string
 * is routed by its leading keyword in analyzeMsgType to one of seven request methods. Each of
 * those methods sends a single request, reads the whole body on success and reports the outcome to
 * agentdelegate.onReceiveHttpResponse. Server addresses, tokens and app credentials come from the
 * SDKServer import.
 */
package com.telsavio.nim.processor

import akka.pattern._
import akka.http.scaladsl.model._
import akka.http.scaladsl.Http
import akka.actor._
import akka.stream.ActorMaterializer
import akka.util.ByteString
import com.telsavio.nim.server.SDKServer._
import com.telsavio.nim.command.api._
import com.typesafe.scalalogging.StrictLogging
import akka.http.scaladsl.model.headers.{Authorization, BasicHttpCredentials, OAuth2BearerToken}
import scala.concurrent._
import spray.json._

trait BotProcessor extends Actor with StrictLogging {
  import ChatApi._
  import RuleApi._
  import RuleDynamicApi._

  implicit val actorSystem = context.system
  /**
   * Future callbacks below run on the actor's dispatcher but outside message handling, so they
   * must not change actor state.
   */
  implicit val ec: ExecutionContextExecutor = context.dispatcher
  /**
   * Needed by runFold, which drains each response body stream into a single ByteString.
   */
  implicit val materializer: ActorMaterializer = ActorMaterializer()
  /**
   * Abstract: each implementing actor must define it.
   */
  implicit val rpcTimeout: akka.util.Timeout

  override def preStart(): Unit = {
  }

  /**
   * Serializes with the explicitly named format rather than an implicit one; JsValue.toString
   * yields compact JSON with no extra whitespace.
   */
  def convertChatApiToJsonString(command: ChatApi.Command): String = {
    command.toJson(ChatApi.CommandJsonFormat).toString
  }

  def convertRuleApiToJsonString(command: RuleApi.Command): String = {
    command.toJson(RuleApi.CommandJsonFormat).toString
  }

  def convertRuleDynamicApiToJsonString(command: RuleDynamicApi.Command): String = {
    command.toJson(RuleDynamicApi.CommandJsonFormat).toString
  }

  /**
   * POSTs msg unchanged as a JSON body to the chat push path on jscserver, with a bearer token. On
   * a 2xx status the future yields the UTF-8 body and the delegate gets code 0 with that body. On
   * any other status the body is discarded, the delegate gets the status code and its default
   * reason, and the future yields an empty string. A connection error fails the future and the
   * delegate is not called.
   */
  def sendChatCmd(msg: String): Future[String] = {
    val url = jscserver + "/jsc/v1/chat/push"
    val auth = Authorization(OAuth2BearerToken(accesstoken))

    val entity = HttpEntity(ContentTypes.`application/json`, msg)
    logger.info(s"[sendChatCmd] post $url with (${auth.name}) $entity")
    Http().singleRequest(HttpRequest(HttpMethods.POST, Uri(url), List(auth), entity))
      .flatMap {
        resp =>
          if (resp.status.isSuccess()) {
            // runFold concatenates every chunk, so a chunked body is read in full before decoding;
            // starting from an empty ByteString makes a bodiless reply decode to an empty string.
            resp.entity.dataBytes.runFold(ByteString(""))(_ ++ _).flatMap {
              body =>
                val body_str = body.utf8String
                logger.info(s"sendChatCmd to $url successfully. ($body_str)")
                agentdelegate.onReceiveHttpResponse("sendChatCmd", 0, body_str)
                Future.successful(body_str)
            }
          } else {
            // The unread entity must be drained, otherwise the pooled connection stays occupied
            // until its stream times out.
            resp.discardEntityBytes()
            logger.info(s"sendChatCmd Client/Server Error: ${resp.status.intValue()} ${resp.status.defaultMessage()}")
            agentdelegate.onReceiveHttpResponse("sendChatCmd", resp.status.intValue(), resp.status.defaultMessage())
            // An empty string here means a non-2xx reply; the code passed to the delegate just
            // before is what tells it apart from a 2xx reply with an empty body.
            Future.successful("")
          }
      }
  }

  /**
   * Same flow as sendChatCmd, but against the action reply path and with no Authorization header
   * at all.
   */
  def sendRuleCmd(ruleApiMsg: String): Future[String] = {
    val url = jscserver + "/jsc/v1/action/reply"
    val entity = HttpEntity(ContentTypes.`application/json`, ruleApiMsg)
    logger.info(s"[SendRuleCmd] post $url with $entity")
    Http().singleRequest(HttpRequest(HttpMethods.POST, Uri(url), entity = entity))
      .flatMap {
        resp =>
          if (resp.status.isSuccess()) {
            resp.entity.dataBytes.runFold(ByteString(""))(_ ++ _).flatMap {
              body =>
                val body_str = body.utf8String
                logger.info(s"SendRuleCmd to $url successfully. ($body_str)")
                agentdelegate.onReceiveHttpResponse("sendRuleCmd", 0, body_str)
                Future.successful(body_str)
            }
          } else {
            resp.discardEntityBytes()
            logger.info(s"SendRuleCmd Client/Server Error: ${resp.status.intValue()} ${resp.status.defaultMessage()}")
            agentdelegate.onReceiveHttpResponse("sendRuleCmd", resp.status.intValue(), resp.status.defaultMessage())
            Future.successful("")
          }
      }
  }

  /**
   * Picks the handler by the message's leading keyword and passes the rest of the string as its
   * argument, e.g. "setMenu{\"a\":1}" calls setMenu with "{\"a\":1}". No keyword is a prefix of
   * another, so the order of the tests does not change the choice. A string matching none falls
   * through and nothing is sent; the branches mix Future and Unit, so the inferred result type is
   * Any.
   */
  def analyzeMsgType(msg: String) = {
    if (msg.startsWith("sendChatCmd")) {
      sendChatCmd(msg.substring("sendChatCmd".length))
    } else if (msg.startsWith("sendRuleCmd")) {
      sendRuleCmd(msg.substring("sendRuleCmd".length))
    } else if (msg.startsWith("setMenu")) {
      setMenu(msg.substring("setMenu".length))
    } else if (msg.startsWith("setQuickCmd")) {
      setQuickCmd(msg.substring("setQuickCmd".length))
    } else if (msg.startsWith("getOauthToken")) {
      getOauthToken(msg.substring("getOauthToken".length))
    } else if (msg.startsWith("refreshToken")) {
      refreshToken(msg.substring("refreshToken".length))
    } else if (msg.startsWith("getProfile")) {
      getProfile(msg.substring("getProfile".length))
    }

  }

  /**
   * Sends a menu definition to jmcserver with the bearer token; response handling matches
   * sendChatCmd.
   */
  def setMenu(menuString: String): Future[String] = {
    val url = jmcserver + "/bot/v1/menu/set"
    val auth = Authorization(OAuth2BearerToken(accesstoken))

    val entity = HttpEntity(ContentTypes.`application/json`, menuString)
    logger.info(s"[setMenu] post $url with (${auth.name}) $entity")
    Http().singleRequest(HttpRequest(HttpMethods.POST, Uri(url), List(auth), entity))
      .flatMap {
        resp =>
          if (resp.status.isSuccess()) {
            resp.entity.dataBytes.runFold(ByteString(""))(_ ++ _).flatMap {
              body =>
                val body_str = body.utf8String
                logger.info(s"setMenu to $url successfully. ($body_str)")
                agentdelegate.onReceiveHttpResponse("setMenu", 0, body_str)
                Future.successful(body_str)
            }
          } else {
            resp.discardEntityBytes()
            logger.info(s"setMenu Client/Server Error: ${resp.status.intValue()} ${resp.status.defaultMessage()}")
            agentdelegate.onReceiveHttpResponse("setMenu", resp.status.intValue(), resp.status.defaultMessage())
            Future.successful("")
          }
      }
  }

  /**
   * Sends shortcut definitions to jmcserver with the bearer token; response handling matches
   * sendChatCmd.
   */
  def setQuickCmd(quickcmdString: String): Future[String] = {
    val url = jmcserver + "/bot/v1/shortcut/set"
    val auth = Authorization(OAuth2BearerToken(accesstoken))

    val entity = HttpEntity(ContentTypes.`application/json`, quickcmdString)
    logger.info(s"[setQuickCmd] post $url with (${auth.name}) $entity")
    Http().singleRequest(HttpRequest(HttpMethods.POST, Uri(url), List(auth), entity))
      .flatMap {
        resp =>
          if (resp.status.isSuccess()) {
            resp.entity.dataBytes.runFold(ByteString(""))(_ ++ _).flatMap {
              body =>
                val body_str = body.utf8String
                logger.info(s"setQuickCmd to $url successfully. ($body_str)")
                agentdelegate.onReceiveHttpResponse("setQuickCmd", 0, body_str)
                Future.successful(body_str)
            }
          } else {
            resp.discardEntityBytes()
            logger.info(s"setQuickCmd Client/Server Error: ${resp.status.intValue()} ${resp.status.defaultMessage()}")
            agentdelegate.onReceiveHttpResponse("setQuickCmd", resp.status.intValue(), resp.status.defaultMessage())
            Future.successful("")
          }
      }
  }

  /**
   * Authenticates with HTTP Basic credentials built from appId and appKey instead of the bearer
   * token. Unlike the chat and menu calls, the log lines leave out the request and response
   * bodies.
   */
  def getOauthToken(requestBody: String): Future[String] = {
    val url = oauthserver + "/provider/token"
    val auth = Authorization(BasicHttpCredentials(appId,appKey))

    val entity = HttpEntity(ContentTypes.`application/json`, requestBody)
    logger.info(s"[getOauthToken] post $url with (${auth.name})")
    Http().singleRequest(HttpRequest(HttpMethods.POST, Uri(url), List(auth), entity))
      .flatMap {
        resp =>
          if (resp.status.isSuccess()) {
            resp.entity.dataBytes.runFold(ByteString(""))(_ ++ _).flatMap {
              body =>
                val body_str = body.utf8String
                logger.info(s"[getOauthToken] response received from $url")
                agentdelegate.onReceiveHttpResponse("getOauthToken", 0, body_str)
                Future.successful(body_str)
            }
          } else {
            resp.discardEntityBytes()
            logger.info(s"getOauthToken Client/Server Error: ${resp.status.intValue()} ${resp.status.defaultMessage()}")
            agentdelegate.onReceiveHttpResponse("getOauthToken", resp.status.intValue(), resp.status.defaultMessage())
            Future.successful("")
          }
      }
  }

  /**
   * Sends the same request as getOauthToken, with the same URL, credentials and body handling.
   * Only the label given to the log and the delegate differs, so what the server is asked to do
   * depends solely on requestBody.
   */
  def refreshToken(requestBody: String): Future[String] = {
    val url = oauthserver + "/provider/token"
    val auth = Authorization(BasicHttpCredentials(appId, appKey))

    val entity = HttpEntity(ContentTypes.`application/json`, requestBody)
    logger.info(s"[refreshToken] post $url with (${auth.name})")
    Http().singleRequest(HttpRequest(HttpMethods.POST, Uri(url), List(auth), entity))
      .flatMap {
        resp =>
          if (resp.status.isSuccess()) {
            resp.entity.dataBytes.runFold(ByteString(""))(_ ++ _).flatMap {
              body =>
                val body_str = body.utf8String
                logger.info(s"[refreshToken] response received from $url")
                agentdelegate.onReceiveHttpResponse("refreshToken", 0, body_str)
                Future.successful(body_str)
            }
          } else {
            resp.discardEntityBytes()
            logger.info(s"refreshToken Client/Server Error: ${resp.status.intValue()} ${resp.status.defaultMessage()}")
            agentdelegate.onReceiveHttpResponse("refreshToken", resp.status.intValue(), resp.status.defaultMessage())
            Future.successful("")
          }
      }
  }

  def getProfile(oauthToken: String): Future[String] = {
    // The token is spliced between path segments exactly as given; e.g. token abc gives jmcserver
    // followed by /bot/v1/OAuth/profile/abc/get.
    val url = jmcserver + "/bot/v1/OAuth/profile/" + oauthToken + "/get"
    val auth = Authorization(OAuth2BearerToken(accesstoken))
    logger.info(s"[getProfile] get $url")
    // A GET with no entity; the result otherwise follows sendChatCmd's handling.
    Http().singleRequest(HttpRequest(HttpMethods.GET, Uri(url), List(auth)))
      .flatMap {
        resp =>
          if (resp.status.isSuccess()) {
            resp.entity.dataBytes.runFold(ByteString(""))(_ ++ _).flatMap {
              body =>
                val body_str = body.utf8String
                logger.info(s"[getProfile] response body=$body_str")
                agentdelegate.onReceiveHttpResponse("getProfile", 0, body_str)
                Future.successful(body_str)
            }
          } else {
            resp.discardEntityBytes()
            logger.info(s"getProfile Client/Server Error: ${resp.status.intValue()} ${resp.status.defaultMessage()}")
            agentdelegate.onReceiveHttpResponse("getProfile", resp.status.intValue(), resp.status.defaultMessage())
            Future.successful("")
          }
      }
  }

  /**
   * Implemented by the concrete bot; receive pipes each returned future to the sender, so a failed
   * future reaches the sender as a Status.Failure.
   */
  def processChatEnvelope(token: String, cmd: ChatApi.Command): Future[ChatApi.Result]
  def processRuleEnvelope(slug: String, cmd: RuleApi.Command): Future[RuleApi.Result]
  def processRuleDynamicEnvelope(slug: String, cmd: RuleDynamicApi.Command): Future[RuleDynamicApi.Result]

  //
  // Command Receive
  //
  val receive: Receive = {

    //
    // Commands for Chat
    //
    case ChatEnvelope(token, cmd) =>
      // pipeTo captures the sender now, while this message is handled, so the reply still reaches
      // the right actor when the future completes later.
      processChatEnvelope(token, cmd) pipeTo sender

    //
    // Commands for Rule
    //
    case RuleEnvelope(slug, cmd) =>
      processRuleEnvelope(slug, cmd) pipeTo sender

    //
    // Commands for Dynamic Rule
    //
    case RuleDynamicEnvelope(slug, cmd) =>
      processRuleDynamicEnvelope(slug, cmd) pipeTo sender

    //
    // Plain string messages are dispatched by their prefix
    //
    case msg:String =>
      // The returned value is dropped; results of these calls surface only through agentdelegate
      // and the logs, and no reply goes to the sender.
      analyzeMsgType(msg)

    // Any other message is accepted and ignored, so it never reaches unhandled.
    case _ =>
  }
}
