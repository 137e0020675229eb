/*
 * Defines the chat commands and results and one JSON format for each of the two base types, built
 * from the formats that each concrete case class registers. Writing looks up the format for the
 * value's exact runtime class. Reading tries every registered format against the JSON. No type tag
 * goes into the JSON, so the fields alone decide which class comes back. Registration runs when
 * each implicit object is first initialised.
 */
package com.telsavio.nim.command.api

import java.util.UUID

import com.telsavio.nim.model.ChatApi.{ChatMsg, ChatEvent, DoActionError}
import spray.json._
import scala.reflect.{ClassTag, classTag}
import com.telsavio.nim.command.ExtendedJsonProtocol._
import scala.util.Try

object ChatApi {

	sealed trait Command
	/**
	 * The nested cmd is itself a Command, so it is written and read through CommandJsonFormat
	 * again.
	 */
	final case class ChatEnvelope (accessToken: String, cmd: Command) extends Command
	final case class DoAction (actionFields: Map[String, String]) extends Command
	final case class PushMsg (to: UUID, via: Option[UUID], messages: List[ChatMsg]) extends Command
	final case class ReceiveChatEvent (events: List[ChatEvent]) extends Command

	object ChatEnvelope {
		sealed trait S200 extends ChatApi.S200
		sealed trait E403 extends ChatApi.E403
		final case class Success () extends S200
		final case class Denied () extends E403
	}

	object DoAction {
		sealed trait S200 extends ChatApi.S200
		sealed trait E403 extends ChatApi.E403
		/**
		 * Extends the top-level E400 rather than a trait nested here.
		 */
		final case class Error (errors: Option[List[DoActionError]]) extends E400
		final case class Success () extends S200
		final case class Denied () extends E403
	}

	object ReceiveChatEvent {
		sealed trait E403 extends ChatApi.E403
		sealed trait S200 extends ChatApi.S200
		final case class Denied () extends E403
		final case class Success () extends S200
	}

	sealed trait Result 
	sealed trait E400 extends Result
	final case class Error (error: String) extends E400 
	sealed trait S200 extends Result 
	sealed trait E403 extends Result
	final case class Error403 (error: String) extends E403
	final case class Success () extends S200

	abstract class ChatApiJsonFormat[T] () extends RootJsonFormat[T] {
		case class SubClass (f: JsonFormat[_ <: T], tag: ClassTag[_ <: T])
		/**
		 * Registered formats, with no fixed order.
		 */
		private var classSet: Set[SubClass] = Set.empty
		/**
		 * Rebuilt from classSet on every add, keyed by class tag so that write can look formats up
		 * by runtime class.
		 */
		private var tagMap :Map[ClassTag[_ <: T], SubClass] = Map.empty

		def addSubClass[R <: T : ClassTag] (f: JsonFormat[R]) = {
			classSet += SubClass(f, classTag[R])
			tagMap = classSet.view.map (c => c.tag -> c).toMap
			// If two different formats are added for one class, the set holds two entries but the
			// map holds one key, so this assert fails.
			assert (classSet.size == tagMap.size)
		}
		
		override def write (api: T): JsValue = {
			// Only an exact class match is found. A subclass of a registered class falls through
			// to the error.
			tagMap.get(ClassTag(api.getClass)) match {
				case Some (c) => api.toJson(c.f.asInstanceOf[JsonFormat[T]])
				case None => serializationError ("chatapi write failed :" + api)
			}
		}

		// tries every registered format and takes the first one that reads the json
		override def read(json: JsValue): T = {				
			def process (s: SubClass): Either[T, Boolean] = {
				// A format that throws gives Right(false), which the flatMap below drops.
				Try { Left (s.f.read(json)) }.getOrElse(Right (false))
			}
			// Every format is tried, and the set has no fixed order. If several formats accept the
			// json (a field-less format takes any json object), one whose result writes the json
			// back wins; only when none does, which type comes back is not fixed.
			val results = classSet.map (process).flatMap(_.left.toOption)
			// For {"error":"x"}, Error and Error403 both read it and write it back unchanged, so
			// either may be returned.
			results.find(write(_) == json).orElse(results.headOption).getOrElse (serializationError("chatapi read failed :" + json))
		}
	}
	
	implicit object CommandJsonFormat extends ChatApiJsonFormat[Command] {
		addSubClass (jsonFormat2(ChatEnvelope.apply))
		addSubClass (jsonFormat3(PushMsg.apply))
		addSubClass (jsonFormat1(DoAction.apply))
		addSubClass (jsonFormat1(ReceiveChatEvent.apply))
	}


	implicit object ResultJsonFormat extends ChatApiJsonFormat[Result] {
		addSubClass (jsonFormat0(Success))
		addSubClass (jsonFormat1(Error))
		addSubClass (jsonFormat1(Error403))
		addSubClass (jsonFormat0(ChatEnvelope.Success))
		addSubClass (jsonFormat0(ChatEnvelope.Denied))
		addSubClass (jsonFormat0(DoAction.Success))
		addSubClass (jsonFormat1(DoAction.Error))
		addSubClass (jsonFormat0(DoAction.Denied))
		addSubClass (jsonFormat0(ReceiveChatEvent.Success))
		addSubClass (jsonFormat0(ReceiveChatEvent.Denied))
	}
}
