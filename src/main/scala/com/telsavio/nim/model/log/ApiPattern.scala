/*
 * Normalizes API log messages by testing them against fixed regex shapes for requests, responses,
 * notifications and system calls. Each match replaces the matched text in the log line with one
 * flat ACTION/TYPE/API/APIRESULT/TAG/CID/PID/VALUE string built by apiFormat. parseApi tests the
 * message part but rewrites the whole line it is given. parseSystemApi matches the whole line
 * itself and rebuilds its date, time, level and logger prefix through sysApiFormat. Unmatched
 * input either gets a marker or comes back unchanged.
 */
package com.telsavio.nim.model.log

trait ApiPattern {
  private val requestStr = "REQUEST"
  private val responseStr = "RESPONSE"
  private val notifyStr = "NOTIFY"
  private val sysTypeStr = "SYS"

  /**
   * Absent options print as the word None, so Some("7") gives "7" in quotes and None gives "None"
   * in quotes.
   */
  private def addQuo(s:Option[String]) = "\""+s.getOrElse("None")+"\""

  /**
   * The search runs over the full log line, and only the first occurrence is replaced.
   * quoteReplacement keeps any $ or backslash in the formatted text from being read as a group
   * reference.
   */
  private def replaceMsg(regex:scala.util.matching.Regex,log:String,format:String):String=
    regex.replaceFirstIn(log, scala.util.matching.Regex.quoteReplacement(format))

  /**
   * requestP1 accepts only an empty value object. Because it is tried before requestP2, whose
   * value group can also be empty, such requests get VALUE None rather than an empty string.
   */
  private val requestP1 = """ApiRequest (\S*) \{"cid":"(\S*)","tag":(\d*),"cmd":\{"type":"(\S*)","value":\{\}\}\}[ ]*""".r
  private val requestP2 = """ApiRequest (\S*) \{"cid":"(\S*)","tag":(\d*),"cmd":\{"type":"(\S*)","value":\{([\S* ]*)\}\}\}[ ]*""".r
  private val requestP3 = """ApiRequest (\S*) \{"cid":"(\S*)","tag":(\d*),"pid":"(\S*)","cmd":\{"type":"(\S*)","value":\{([\S* ]*)\}\}\}[ ]*""".r
  /**
   * In requestP4 and requestP5 the value comes before the type and the tag comes last. The groups
   * bind in this regex order, so parseApi lists them reordered.
   */
  private val requestP4 = """ApiRequest (\S*) \{"cid":"(\S*)","cmd":\{"value":\{([\S* ]*)\},"type":"(\S*)"\},"tag":(\d*)\}[ ]*""".r
  private val requestP5 = """ApiRequest (\S*) \{"cid":"(\S*)","cmd":\{"value":\{([\S* ]*)\},"type":"(\S*)"\},"pid":"(\S*)","tag":(\d*)\}[ ]*""".r
  /**
   * The unescaped dot lets any single character split the result type, so "Login.Ok" yields api
   * Login and apiResult Ok.
   */
  private val resultP1 = """ApiResponse (\S*) \{"tag":(\d*),"rlt":\{"type":"(\w*).(\w*)","value":\{([\S* ]*)\}\}\}[ ]*""".r
  private val resultP2 = """ApiResponse (\S*) \{"tag":(\d*),"pid":"(\S*)","rlt":\{"type":"(\w*).(\w*)","value":\{([\S* ]*)\}\}\}[ ]*""".r
  /**
   * Notification patterns accept any leading word, and their first captured group becomes the TYPE
   * field.
   */
  private val notifyP1 = """\w* (\S*) \{"evt":\{"value":\{"msg":\{"msg":\{"body":\{"value":"(\S*)","type":"\S*"\},"tag":(\d*),"pid":"(\S*)","dst":"\S*"\}\}\},"type":"(\S*)"\}\}[ ]*""".r
  private val notifyP2 = """\w* (\S*) \{"evt":\{"value":\{"msg":\{"read":\{"pid":"(\S*)","mid":"(\S*)"\}\}\},"type":"(\S*)"\}\}[ ]*""".r
  private val notifyP3 = """\w* (\S*) \{"evt":\{"type":"(\S*)","value":\{"msg":\{"ack":\{"pid":"(\S*)","tag":(\d*),"info":\{([\S* ]*)\}\}\}\}\}\}[ ]*""".r
  private val notifyP4 = """\w* (\S*) \{"evt":\{"type":"(\S*)","value":\{"msg":\{"readAck":\{"pid":"(\S*)","mid":"(\S*)"\}\}\}\}\}[ ]*""".r
  private val notifyP5 = """\w* (\S*) \{"evt":\{"type":"(\S*)","value":\{"msg":\{"read":\{"pid":"(\S*)","info":\{([\S* ]*)\},"count":(\d*)\}\}\}\}\}[ ]*""".r
  private val notifyP6 = """\w* (\S*) \{"evt":\{"type":"(\S*)","value":\{([\S* ]*)\}\},"time":"(\S*)"\}[ ]*""".r
  private val notifyP7 = """\w* (\S*) \{"evt":\{"type":"(\S*)","value":\{([\S* ]*)\}\}\}[ ]*""".r
  private val notifyP8 = """\w* (\S*) \{"pid":"(\S*)","evt":\{"type":"(\S*)","value":\{([\S* ]*)\}\}\}[ ]*""".r

  /**
   * System patterns span the whole line, including a two-space gap before the logger and optional
   * trailing newlines. sysReqP1 takes empty parentheses and so has no VALUE.
   */
  private val sysReqP1 = """(\S*) (\S*) (\S*)  (\S*) - SystemApiRequest \{(\S*)\} \{(\d*)\} \{(\S*)\(\)\}[ ]*[\n]*""".r
  private val sysReqP2 = """(\S*) (\S*) (\S*)  (\S*) - SystemApiRequest \{(\S*)\} \{(\d*)\} \{(\w*)\(([\S* ]*)\)\}[ ]*[\n]*""".r
  private val sysRltP1 = """ApiResponse (\w*).(\w*) \{\}[ ]*""".r
  private val sysRltP2 = """ApiResponse (\w*).(\w*) \{([\S* ]*)\}""".r

  // Rewrites the matched API message inside the log line into a uniform key/value form
  def parseApi(log:String,msg:String): String = msg match {
    case requestP1(typ, cid, tag, api)                   => replaceMsg(requestP1, log, apiFormat(requestStr, typ, api, Some(tag), Some(cid), None, None, None))
    case requestP2(typ, cid, tag, api, value)            => replaceMsg(requestP2, log, apiFormat(requestStr, typ, api, Some(tag), Some(cid), None, Some(value), None))
    case requestP3(typ, cid, tag, pid, api, value)       => replaceMsg(requestP3, log, apiFormat(requestStr, typ, api, Some(tag), Some(cid), Some(pid), Some(value), None))
    case requestP4(typ, cid, value, api, tag)            => replaceMsg(requestP4, log, apiFormat(requestStr, typ, api, Some(tag), Some(cid), None, Some(value), None))
    case requestP5(typ, cid, value, api, pid, tag)       => replaceMsg(requestP5, log, apiFormat(requestStr, typ, api, Some(tag), Some(cid), Some(pid), Some(value), None))
    case resultP1(typ, tag, api, apiResult, value)       => replaceMsg(resultP1, log, apiFormat(responseStr, typ, api, Some(tag), None, None, Some(value), Some(apiResult)))
    case resultP2(typ, tag, pid, api, apiResult, value)  => replaceMsg(resultP2, log, apiFormat(responseStr, typ, api, Some(tag), None, Some(pid), Some(value), Some(apiResult)))
    case notifyP1(subType, value, tag, pid, api)         => replaceMsg(notifyP1, log, apiFormat(notifyStr, subType, api, Some(tag), None, Some(pid), Some(value), None))  //message
    // The mid is carried in VALUE and APIRESULT is fixed to READ.
    case notifyP2(subType, pid, mid, api)                => replaceMsg(notifyP2, log, apiFormat(notifyStr, subType, api, None, None, Some(pid), Some(mid), Some("READ"))) //read notification
    case notifyP3(subType, api, pid, tag, value)         => replaceMsg(notifyP3, log, apiFormat(notifyStr, subType, api, Some(tag), None, Some(pid), Some(value), Some("ACK")))
    case notifyP4(subType, api, pid, mid)                => replaceMsg(notifyP4, log, apiFormat(notifyStr, subType, api, None, None, Some(pid), Some(mid), Some("READ ACK")))  //read ack
    // Value and count are joined, so value x with count 3 becomes "x count:3".
    case notifyP5(subType, api, pid, value, count)       => replaceMsg(notifyP5, log, apiFormat(notifyStr, subType, api, None, None, Some(pid), Some(s"$value count:$count"), Some("READ")))
    case notifyP6(subType, api, value, time)             => replaceMsg(notifyP6, log, apiFormat(notifyStr, subType, api, None, None, None, Some(value+", time:"+time), None))
    case notifyP7(subType, api, value)                   => replaceMsg(notifyP7, log, apiFormat(notifyStr, subType, api, None, None, None, Some(value), None))
    case notifyP8(subType, pid, api, value)              => replaceMsg(notifyP8, log, apiFormat(notifyStr, subType, api, None, None, Some(pid), Some(value), None))
    // For system responses ACTION is RESPONSE and TYPE is SYS. The two halves of the dotted name
    // fill API and APIRESULT.
    case sysRltP1(typ: String, apiResult: String)        => replaceMsg(sysRltP1, log, apiFormat(responseStr, sysTypeStr, typ, None, None, None, None, Some(apiResult)))
    case sysRltP2(typ: String, apiResult: String, value:String) => replaceMsg(sysRltP2, log, apiFormat(responseStr, sysTypeStr, typ, None, None, None, Some(value), Some(apiResult)))
    // String.replaceFirst treats "} " as a regex and tags the first one with the marker. A line
    // without "} " is returned as is.
    case other                                           => log.replaceFirst("} ", "} [Can not parsed]")
  }

  /**
   * Unlike parseApi, this matches the whole log line, and non-matching lines pass through
   * untouched.
   */
  def parseSystemApi(log:String): String = log match {
    case sysReqP1(date, time, level, logger, cid, tag, api)             => replaceMsg(sysReqP1, log, sysApiFormat(date,time,level,logger,cid,tag,api,None))
    case sysReqP2(date, time, level, logger, cid, tag, api, value)      => replaceMsg(sysReqP2,log,sysApiFormat(date,time,level,logger,cid,tag,api,Some(value)))
    case other =>  log
  }

  def sysApiFormat(date: String, time: String, level: String, logger: String, cid: String, tag: String, api: String, value: Option[String]):String = {
     // The rebuilt line keeps the two-space gap before the logger and ends with a newline. It is
     // logged as a REQUEST of TYPE SYS.
     date + " " + time + " " + level + "  " +  logger +  " - " + apiFormat(requestStr, sysTypeStr, api, Some(tag), Some(cid), None, value, None)+"\n"
  }

  /**
   * The field order is fixed, and every value is quoted by addQuo.
   */
  def apiFormat(action: String, `type`: String, api: String, tag: Option[String], cid: Option[String], pid: Option[String], value: Option[String], apiResult: Option[String]):String = {
     s"ACTION = ${addQuo(Some(action))}, TYPE = ${addQuo(Some(`type`))}, API = ${addQuo(Some(api))}, APIRESULT = ${addQuo(apiResult)}, TAG = ${addQuo(tag)}, CID = ${addQuo(cid)}, PID = ${addQuo(pid)}, VALUE = ${addQuo(value)}"
  }
}
