/*
 * Checks the rules that inbound handling rests on: the IdGenerator id rules, ChatSource JSON, and
 * the api command and result formats.
 */
package com.telsavio.nim.model

import java.util.UUID

import com.telsavio.nim.command.api
import com.telsavio.nim.command.api.RuleDynamicApi
import com.telsavio.nim.model.ChatApi.ChatSource
import com.telsavio.nim.model.IdGenerator.IdType
import org.junit.Assert._
import org.junit.Test
import spray.json._

/** The id, source and api JSON rules that the inbound jobs rest on. */
class ModelRulesTest {
  import IdGenerator._

  @Test def idsCarryTheirType(): Unit = {
    // Each no-argument generator yields an id whose type getIdType recovers.
    val typed = Map[IdType, UUID](IdType.User -> uid, IdType.Profile -> pid, IdType.Group -> gid, IdType.Virtual -> vid,
      IdType.Search -> sid, IdType.Robot -> rid, IdType.Device -> did, IdType.Admin -> aid, IdType.Domain -> dmid,
      IdType.Agent -> agid)
    typed.foreach { case (t, id) => assertEquals(t, getIdType(id)) }

    // Named generators are deterministic: the same name gives the same id, different names differ,
    // and gid(name) still carries the Group type.
    assertEquals(pid("bob"), pid("bob"))
    assertNotEquals(pid("bob"), pid("alice"))
    assertEquals(IdType.Group, getIdType(gid("bob")))

    // An id matching no known type maps to Unknown rather than throwing.
    assertEquals(IdType.Unknown, getIdType(UUID.fromString("00000000-0000-4000-80ff-ffffffffffff")))
  }

  @Test def chatSourceWritesIdsByKindAndReadsOnlyWithIds(): Unit = {
    // One profile id plus one group id writes as GroupProfile with both ids. Two profile ids match
    // no kind and write only type Unknown.
    val (p, g) = (pid, gid)
    assertEquals(JsObject("type" -> JsString("GroupProfile"), "pid" -> JsString(p.toString), "gid" -> JsString(g.toString)),
      ChatSource(Some(Set(p, g))).toJson)
    assertEquals(JsObject("type" -> JsString("Unknown")), ChatSource(Some(Set(pid, pid))).toJson)

    // Reading needs the ids, so a Profile source without a pid fails.
    assertThrows(classOf[DeserializationException], () => """{"type":"Profile"}""".parseJson.convertTo[ChatSource])
  }

  @Test def apiFormatsWriteBackCommandsAndResults(): Unit = {
    val doAction = """{"actionFields":{"size":"L","qty":"2"}}"""
    // A command read and written back gives identical text, field order included.
    assertEquals(doAction, api.ChatApi.CommandJsonFormat.read(doAction.parseJson).toJson.compactPrint)

    // Success and Denied both write as an empty object.
    assertEquals(JsObject(), RuleDynamicApi.ResultJsonFormat.write(RuleDynamicApi.RuleDynamicEnvelope.Success()))
    assertEquals(JsObject(), RuleDynamicApi.ResultJsonFormat.write(RuleDynamicApi.RuleDynamicEnvelope.Denied()))

    // An error reads as a result that writes it back, not as a field-less one.
    val error = JsObject("error" -> JsString("x"))
    assertEquals(error, api.ChatApi.ResultJsonFormat.write(api.ChatApi.ResultJsonFormat.read(error)))
    assertEquals(error, api.RuleApi.ResultJsonFormat.write(api.RuleApi.ResultJsonFormat.read(error)))
    assertEquals(error, RuleDynamicApi.ResultJsonFormat.write(RuleDynamicApi.ResultJsonFormat.read(error)))
  }
}
