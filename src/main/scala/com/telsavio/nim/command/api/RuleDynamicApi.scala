/*
 * Defines the commands and status-grouped results of a rule API, plus spray-json formats for both
 * hierarchies. Each format keeps a registry of per-class formats, filled by addSubClass calls in
 * the object's constructor. Writing looks up the value's runtime class. Reading tries every
 * registered format and prefers a decode that writes back to the same json.
 */
package com.telsavio.nim.command.api

import com.telsavio.nim.command.ExtendedJsonProtocol
import spray.json._

import scala.reflect._
import scala.util.Try

object RuleDynamicApi {
  import com.telsavio.nim.model.RuleApi.{QueryData, SkipError, EmptyMessage}
  sealed trait Command
  final case class QueryDynOptions(user:Map[String,String])                            extends Command
  final case class RuleDynamicEnvelope(slug:String,cmd:Command)                        extends Command

  /**
   * Results are grouped by the status traits S200, E400 and E403; the nested per-command results
   * below extend these same traits.
   */
  sealed trait Result
  sealed trait S200                             extends Result
  final case class Success()                    extends S200
  sealed trait E400                             extends Result
  final case class Error(error:String)          extends E400
  sealed trait E403                             extends Result
  final case class Error403(error:String)       extends E403

  object RuleDynamicEnvelope {
    sealed trait S200                 extends RuleDynamicApi.S200
    final case class Success()        extends S200
    sealed trait E403                 extends RuleDynamicApi.E403
    final case class Denied()         extends E403
  }

  object QueryDynOptions {
    sealed trait S200                                    extends RuleDynamicApi.S200
    final case class Success(data:List[QueryData])       extends S200
    final case class Empty(error:List[EmptyMessage])     extends S200
    final case class Error(errors:List[SkipError])       extends E400
    sealed trait E403                                    extends RuleDynamicApi.E403
    final case class Denied()                            extends E403
  }

  import ExtendedJsonProtocol._

  abstract class RuleDynamicApiJsonFormat[T]  extends RootJsonFormat[T] {

    /**
     * Pairs a concrete class's format with its ClassTag, so write can find the format from a
     * runtime class.
     */
    case class SubClass(f:JsonFormat[_ <: T], tag:ClassTag[_ <: T])
    private var classSet:Set[SubClass]              = Set.empty
    private var tagMap:Map[ClassTag[_ <: T],SubClass] = Map.empty

    /**
     * Rebuilds tagMap from the whole set each time; the assert fails if one class is registered
     * twice with different format instances.
     */
    def addSubClass[R <: T : ClassTag](f:JsonFormat[R]): Unit = {
      classSet += SubClass(f,classTag[R])
      tagMap   = (for (c <- classSet.view) yield c.tag -> c).toMap
      assert(classSet.size == tagMap.size)
    }

    /**
     * Lookup matches only the exact runtime class, so a subclass that is not registered fails here
     * even if its parent is.
     */
    override def write(api:T):JsValue = {
      tagMap.get(ClassTag(api.getClass)) match {
        case Some(c) =>
          api.toJson(c.f.asInstanceOf[JsonFormat[T]])
        case None =>
          serializationError("ruledynamicapi write failed :" + api)
      }
    }

    // tries every registered format and keeps the first one that reads the json
    override def read(json:JsValue):T = {
      // A format that throws while reading gives Right(false), which the flatMap below drops.
      def process(s:SubClass) = {
        Try {
          Left[T,Boolean](s.f.read(json))
        }.getOrElse(Right[T,Boolean](false))
      }

      val results = (for (s <- classSet) yield {
        // classSet has no fixed order, so json that several formats write back the same may decode
        // to any of them. For example, Error and Error403 both read and write {"error":"x"}.
        process(s)
      }).flatMap(_.left.toOption)
      // If no decode writes back to an identical JsValue, any successful decode is used; if none
      // succeeded, it raises serializationError.
      results.find(write(_) == json).orElse(results.headOption).getOrElse(serializationError("giggoapi read failed :" + json))
    }

  }

  implicit object CommandJsonFormat extends RuleDynamicApiJsonFormat[Command] {
    addSubClass(jsonFormat2(RuleDynamicEnvelope.apply))
    addSubClass(jsonFormat1(QueryDynOptions.apply))
  }

  /**
   * Every jsonFormat0 class here writes {}, so reading {} may return any of them.
   */
  implicit object ResultJsonFormat extends RuleDynamicApiJsonFormat[Result] {
    addSubClass(jsonFormat0(Success))
    addSubClass(jsonFormat1(Error))
    addSubClass(jsonFormat1(Error403))
    addSubClass(jsonFormat0(RuleDynamicEnvelope.Success))
    addSubClass(jsonFormat0(RuleDynamicEnvelope.Denied))
    addSubClass(jsonFormat1(QueryDynOptions.Empty))
    addSubClass(jsonFormat1(QueryDynOptions.Success))
    addSubClass(jsonFormat1(QueryDynOptions.Error))
    addSubClass(jsonFormat0(QueryDynOptions.Denied))
  }

}
