/*
 * Holds one bot's settings: a name, a jscToken, two UUIDs, app credentials and an rpcTimeout.
 */
package com.telsavio.nim.processor

import java.util.UUID
import akka.util.Timeout

case class BotSettings(
                        name: String,
                        jscToken: String,
                        dmid: UUID,
                        agid: UUID,
                        appid: String,
                        appkey: String,
                        rpcTimeout: Timeout
                      )
