/*
 * Converts a chat source between its model and JSON. The model is built with add from a raw set of
 * ids. Write sorts up to three of those ids by kind into the pid, gid and rid slots and names the
 * resulting combination in a type field. Read goes the other way: it rebuilds the slots and the
 * type name from the JSON fields and leaves ids empty, so the raw set does not round-trip.
 */
package com.telsavio.nim.model.ChatApi

import java.util.UUID

import com.telsavio.nim.model.IdGenerator
import com.telsavio.nim.model.IdGenerator.getIdType

import scala.util.Try
import spray.json._

/**
 * The ids set is what the writer reads; the slot fields and type are what the reader fills.
 */
case class ChatSource(ids: Option[Set[UUID]], pid: Option[UUID] = None, gid: Option[UUID] = None,
                      rid: Option[UUID] = None, `type`: Option[String]=None, only: Option[UUID] = None)

object ChatSource {
  def add(ids: Set[UUID]): ChatSource = {
    ChatSource(Some(ids))
  }

  implicit object ChatSourceJsonFormat extends JsonFormat[ChatSource] {
    // Sorts up to three ids by kind; a second id of the same kind clears the result
    def write(u: ChatSource): JsValue = {
      // Starts with every slot empty; each id whose kind matches a slot fills that slot through
      // copy.
      var value = ChatSource(None)
      // An absent id set, one with more than three ids, or one with an id of another kind, is
      // written as type Unknown.
      if ((u.ids.nonEmpty) && (u.ids.get.size <= 3)){
        // map is used only for its side effect on value. After a clear, later ids fill the slots
        // again, so when a kind repeats, the outcome follows the set's iteration order.
        u.ids.get.map(x => {
          getIdType(x) match {
            case IdGenerator.IdType.Profile => {value = if (value.pid.isEmpty) value.copy(pid = Some(x)) else ChatSource(None)}
            case IdGenerator.IdType.Group => {value = if (value.gid.isEmpty) value.copy(gid = Some(x)) else ChatSource(None)}
            case IdGenerator.IdType.Robot => {value = if (value.rid.isEmpty) value.copy(rid = Some(x)) else ChatSource(None)}
            // Setting type stops value from matching any named case below, so the output ends as
            // Unknown.
            case _ => {value = value.copy(`type` = Some("Unknown"))}
          }
        })
        // Every named case needs ids and type to be empty, which holds unless an id of an unknown
        // kind was seen. Example: ids holding one profile p and one group g give pid=p and gid=g,
        // and the output is {type: GroupProfile, pid, gid}.
        value match {
          case ChatSource(None,None, None, Some(r),None,None) =>
            JsObject("type" -> JsString("Robot"), "rid" -> JsString(r.toString))
          case ChatSource(None, Some(p),None, None,None,None) =>
            JsObject("type" -> JsString("Profile"), "pid" -> JsString(p.toString))
          case ChatSource(None, None, Some(g), None,None,None) =>
            JsObject("type" -> JsString("Group"), "gid" -> JsString(g.toString))
          case ChatSource(None, Some(p), Some(g),None,None,None) =>
            JsObject("type" -> JsString("GroupProfile"), "pid" -> JsString(p.toString),"gid" -> JsString(g.toString))
          case ChatSource(None, Some(p), None,Some(r),None,None) =>
            JsObject("type" -> JsString("ProfileRobot"), "pid" -> JsString(p.toString),"rid" -> JsString(r.toString))
          case ChatSource(None, None, Some(g),Some(r),None,None) =>
            JsObject("type" -> JsString("RobotGroup"), "gid" -> JsString(g.toString),"rid" -> JsString(r.toString))
          case ChatSource(None, Some(p), Some(g),Some(r),None,None) =>
            JsObject("type" -> JsString("PRG"), "pid" -> JsString(p.toString),"rid" -> JsString(r.toString),"gid" -> JsString(g.toString))
          case ChatSource(None, None, Some(g),Some(r),None,Some(o)) =>
            JsObject("type" -> JsString("PRGOnly"), "only" -> JsString(o.toString),"rid" -> JsString(r.toString),"gid" -> JsString(g.toString))
          case _ => JsObject("type" -> JsString("Unknown"))
        }
      }
      else
        JsObject("type" -> JsString("Unknown"))
    }

    def read(v: JsValue) = {
      // Each field becomes None when it is missing or is not a JSON string, because Try catches
      // the failed lookup or cast.
      val `type` = Try(v.asJsObject.fields("type").asInstanceOf[JsString].value).toOption
      val pid = Try(v.asJsObject.fields("pid").asInstanceOf[JsString].value).toOption
      val gid = Try(v.asJsObject.fields("gid").asInstanceOf[JsString].value).toOption
      val rid = Try(v.asJsObject.fields("rid").asInstanceOf[JsString].value).toOption
      val only = Try(v.asJsObject.fields("only").asInstanceOf[JsString].value).toOption
      (`type`, pid, gid, rid, only) match {
        case (Some(t), Some(p), Some(g), None, None) => ChatSource(ids=None,Some(UUID.fromString(p)),Some(UUID.fromString(g)), None, Some(t), None)
        case (Some(t), None, None, Some(r), None) => ChatSource(ids=None,pid=None,gid=None,Some(UUID.fromString(r)), Some(t), None)
        case (Some(t), Some(p), None, None, None) => ChatSource(ids=None,Some(UUID.fromString(p)),None, None, Some(t), None)
        case (Some(t), None, Some(g), None, None) => ChatSource(ids=None,None,Some(UUID.fromString(g)), None, Some(t), None)
        case (Some(t), Some(p), None, Some(r), None) => ChatSource(ids=None,Some(UUID.fromString(p)), None, Some(UUID.fromString(r)), Some(t), None)
        case (Some(t), None, Some(g), Some(r), None) => ChatSource(ids=None,None,Some(UUID.fromString(g)), Some(UUID.fromString(r)), Some(t), None)
        case (Some(t), Some(p), Some(g), Some(r), None) => ChatSource(ids=None,Some(UUID.fromString(p)), Some(UUID.fromString(g)), Some(UUID.fromString(r)), Some(t), None)
        case (Some(t), None, Some(g), Some(r), Some(o)) => ChatSource(ids=None,None, Some(UUID.fromString(g)), Some(UUID.fromString(r)), Some(t), Some(UUID.fromString(o)))
        // Any object without a type is rejected, as is any combination not listed above, such as
        // only without both gid and rid.
        case _ => deserializationError("ChatbotSource expected")
      }
    }
  }

}
