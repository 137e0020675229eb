package com.telsavio.nim.command.api

import com.telsavio.nim.command.ExtendedJsonProtocol._
import com.telsavio.nim.model.RuleApi._
import spray.json._

import scala.reflect.{ClassTag, classTag}
import scala.util.Try

object RuleApi {

	/**
	  * Rule api
	  */
	sealed trait Command

	final case class PostAction(actionFields: Map[String, String], jsc_source: Option[Map[String, String]], user: Option[Map[String, String]], actId: String) extends Command

	final case class PostActionReply(actId: String, status: String, data: Option[List[ActionReplyData]]) extends Command

	final case class RuleEnvelope(slug: String, cmd: Command) extends Command

	/**
	  * Result types
	  */
	sealed trait Result

	sealed trait S200 extends Result

	sealed trait E400 extends Result

	sealed trait E403 extends Result

	final case class Success() extends S200

	final case class Error(error: String) extends E400

	final case class Error403(error: String) extends E403

	/* result object */

	object RuleEnvelope {

		sealed trait S200 extends RuleApi.S200

		sealed trait E403 extends RuleApi.E403

		final case class Success() extends S200

		final case class Denied() extends E403

	}

	object PostAction {

		sealed trait S200 extends RuleApi.S200

		sealed trait E400 extends RuleApi.E400

		sealed trait E403 extends RuleApi.E403

		final case class Success(`type`: String, status: Option[String], data: Option[Map[String, String]]) extends S200

		final case class Error(errors: List[SkipError]) extends E400

		final case class Denied() extends E403

	}

	object PostActionReply {

		sealed trait S200 extends RuleApi.S200

		sealed trait E403 extends RuleApi.E403

		final case class Success() extends S200

		/**
		 * No local E400 is declared, so this extends RuleApi.E400.
		 */
		final case class Error(errors: List[SkipError]) extends E400

		final case class Denied() extends E403

	}

	/**
	  * abstract class for rule api json format
	  *
	  * @tparam T base type of the formatted classes
	  */
	abstract class RuleApiJsonFormat[T] extends RootJsonFormat[T] {

		case class SubClass(f: JsonFormat[_ <: T], tag: ClassTag[_ <: T])

		private var classSet: Set[SubClass] = Set.empty
		private var tagMap: Map[ClassTag[_ <: T], SubClass] = Map.empty

		def addSubClass[R <: T : ClassTag](f: JsonFormat[R]): Unit = {
			classSet += SubClass(f, classTag[R])
			tagMap = classSet.view.map(c => c.tag -> c).toMap
			// Each class may be registered only once. A second registration with another format
			// instance grows the set but not the map, so this assertion fails.
			assert(classSet.size == tagMap.size)
		}

		/**
		 * Lookup is by the exact runtime class, so only an instance of a class registered with
		 * addSubClass can be written; anything else raises a serialization error.
		 */
		override def write(api: T): JsValue = tagMap.get(ClassTag(api.getClass)) match {
			case Some(c) => api.toJson(c.f.asInstanceOf[JsonFormat[T]])
			case None => serializationError("ruleapi write failed :" + api)
		}

		/**
		 * The written JSON carries no type tag, so read tries every registered format and keeps
		 * one that parses, preferring one whose result writes the same JSON back. Set iteration
		 * order is not registration order, so when several formats do that, or none does, which
		 * one wins is not fixed.
		 */
		override def read(json: JsValue): T = {
			val results = classSet.map { s =>
				val result: Either[T, Boolean] = Try {
					Left(s.f.read(json))
				}.getOrElse(Right(false))
				result
			}
				.flatMap(_.left.toOption)
			results.find(write(_) == json).orElse(results.headOption).getOrElse(serializationError("ruleapi read failed :" + json))
		}
	}

	/* define ruleapi json format */
	implicit object CommandJsonFormat extends RuleApiJsonFormat[Command] {
		addSubClass(jsonFormat2(RuleEnvelope.apply))
		addSubClass(jsonFormat4(PostAction.apply))
		addSubClass(jsonFormat3(PostActionReply.apply))
	}

	implicit object ResultJsonFormat extends RuleApiJsonFormat[Result] {
		addSubClass(jsonFormat0(Success))
		addSubClass(jsonFormat1(Error))
		addSubClass(jsonFormat1(Error403))

		addSubClass(jsonFormat0(RuleEnvelope.Success))
		addSubClass(jsonFormat0(RuleEnvelope.Denied))

		addSubClass(jsonFormat3(PostAction.Success))
		addSubClass(jsonFormat1(PostAction.Error))
		addSubClass(jsonFormat0(PostAction.Denied))

		addSubClass(jsonFormat0(PostActionReply.Success))
		addSubClass(jsonFormat1(PostActionReply.Error))
		addSubClass(jsonFormat0(PostActionReply.Denied))
	}

}
