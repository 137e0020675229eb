/*
 * Logback layout that formats each event with the standard pattern, then hands the text to the API
 * or Cassandra parser chosen by a substring of the logger name.
 */
package com.telsavio.nim.model.log

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.PatternLayout

/**
 *  自定义logback信息包装输出类
 *  <p>根据不同源信息,选择合适的Patterns进行拼接并输出结果
 */
class CustomLayout extends PatternLayout with CassandraPattern with ApiPattern {

  // 这里的set/get方法创建,用于实现与自定义配置参数的映射
  var patternsProperty: String = ""

  def getPatternsProperty(): String = { patternsProperty }

  def setPatternsProperty(p: String): Unit = { patternsProperty = p }

  override def doLayout(event: ILoggingEvent): String = {
    // 默认获取
    val log = super.doLayout(event)
    // 包匹配,根据不同的包名使用不同的解析方式
    val loggerName = event.getLoggerName()
    // Checked first, so a logger name containing both "ApiRouter" and "phantom" goes to
    // parseSystemApi.
    if (loggerName.contains("ApiRouter")) {
      // 解析自定义api
      parseSystemApi(log)
    } else {
      // Only this branch also passes the raw, unformatted event message.
      if (loggerName.contains("phantom")) {
        // 解析cassandra操作日志
        parsePhantom(log, event.getMessage())
      } else {
        // All other loggers get the unmodified PatternLayout output.
        log
      }
    }
  }

}
