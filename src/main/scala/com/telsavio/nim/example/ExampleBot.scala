/*
 * Drives the SDK from a console. It parses seven command-line arguments and initialises a
 * FreePPAgentInterfaceImpl with a delegate that prints. It then reads stdin lines until end of
 * input and sends each line to an interface method chosen by its first word, with the rest of the
 * line as the argument.
 */
package com.telsavio.nim.example

import com.telsavio.nim.sdkinterface.{FreePPAgentDelegate, FreePPAgentInterfaceImpl}

import scala.io.StdIn

/**
 * Starts the SDK with agentName appId appKey domainId agentId accessToken restPort, prints each
 * delegate callback as one line, and calls the interface method named on each input line
 * ("setMenu {...}").
 */
object ExampleBot extends App {

  object PrintingDelegate extends FreePPAgentDelegate {
    def OnRecieveChatApiMsg(ChatApiMsg: String): Unit = println(s"OnRecieveChatApiMsg $ChatApiMsg")
    def onReceiveRuleApiMsg(RuleApiMsg: String): Unit = println(s"onReceiveRuleApiMsg $RuleApiMsg")
    def onReceiveRuleDynamicApiMsg(RuleDynamicApiMsg: String): Unit = println(s"onReceiveRuleDynamicApiMsg $RuleDynamicApiMsg")
    def onReceiveHttpResponse(apiName: String, respCode: Int, respJson: String): Unit = println(s"onReceiveHttpResponse $apiName $respCode $respJson")
  }

  /**
   * The pattern needs exactly seven arguments, and any other count throws a MatchError at startup.
   */
  val Array(agentName, appId, appKey, domainId, agentId, accessToken, restPort) = args
  val agent = new FreePPAgentInterfaceImpl(PrintingDelegate)
  println(agent.init(agentName, appId, appKey, domainId, agentId, accessToken, restPort.toInt))

  Iterator.continually(StdIn.readLine()).takeWhile(_ != null).foreach { line =>
    // span splits at the first space, so "setMenu {...}" gives ("setMenu", " {...}") and drop(1)
    // below removes the leading space. A line with no space gives an empty argument.
    val (name, arg) = line.span(_ != ' ')
    val call: String => Unit = name match {
      case "sendChatCmd" => agent.sendChatCmd
      case "sendRuleCmd" => agent.sendRuleCmd
      case "setMenu" => agent.setMenu
      case "setQuickCmd" => agent.setQuickCmd
      case "getOauthToken" => agent.getOauthToken
      case "refreshToken" => agent.refreshToken
      case "getProfile" => agent.getProfile
      // Unknown names still go through call, which prints the name and ignores the argument.
      case other => _ => println(s"unknown call: $other")
    }
    call(arg.drop(1))
  }
}
