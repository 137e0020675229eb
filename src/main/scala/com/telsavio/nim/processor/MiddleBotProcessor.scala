/*
 * Forwards each inbound envelope to the shared agentdelegate as a JSON string, synchronously on
 * the calling thread, then answers with an already-completed Success future. An exception from the
 * delegate is thrown out of the process method, not returned as a failed Future.
 */
package com.telsavio.nim.processor

import com.telsavio.nim.command.api._
import com.telsavio.nim.server.SDKServer.agentdelegate

import scala.concurrent.Future

/**
 * The SDK's bot processor: hands each envelope the REST service receives to the agent delegate as
 * JSON and answers its API's Success().
 */
class MiddleBotProcessor(settings: BotSettings) extends BotProcessor {
  import ChatApi.ChatEnvelope
  import RuleApi.RuleEnvelope
  import RuleDynamicApi.RuleDynamicEnvelope

  implicit val rpcTimeout: akka.util.Timeout = settings.rpcTimeout

  /**
   * The token becomes the envelope's accessToken field, next to cmd, in the JSON the delegate
   * gets.
   */
  def processChatEnvelope(token: String, cmd: ChatApi.Command): Future[ChatApi.Result] = {
    agentdelegate.OnRecieveChatApiMsg(convertChatApiToJsonString(ChatEnvelope(token, cmd)))
    Future.successful(ChatApi.Success())
  }

  /**
   * The slug is the action name taken from the request path. It is wrapped with the command so the
   * delegate can tell actions apart.
   */
  def processRuleEnvelope(slug: String, cmd: RuleApi.Command): Future[RuleApi.Result] = {
    agentdelegate.onReceiveRuleApiMsg(convertRuleApiToJsonString(RuleEnvelope(slug, cmd)))
    Future.successful(RuleApi.Success())
  }

  def processRuleDynamicEnvelope(slug: String, cmd: RuleDynamicApi.Command): Future[RuleDynamicApi.Result] = {
    agentdelegate.onReceiveRuleDynamicApiMsg(convertRuleDynamicApiToJsonString(RuleDynamicEnvelope(slug, cmd)))
    Future.successful(RuleDynamicApi.Success())
  }
}
