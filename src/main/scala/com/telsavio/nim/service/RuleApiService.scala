/*
 * Serves a rule handler over HTTP. A POST to actions/<slug> with a JSON Command body is wrapped
 * with the slug in a RuleEnvelope and passed to the handler. The handler's asynchronous Result is
 * then written back as JSON. The companion's apply builds the service and returns RestModule's
 * moduleRoute.
 */
package com.telsavio.nim.service

import com.telsavio.nim.command.api.RuleApi._
import akka.actor.ActorSystem
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server
import akka.http.scaladsl.server.Route
import akka.http.scaladsl.server.Directives._
import akka.stream.ActorMaterializer
import spray.json._
import scala.concurrent.Future
import com.typesafe.scalalogging._

object RuleApiService {
  /**
   * Maps a command to a future result.
   */
  type Handler[T <: Command, U <: Result] = Function[T, Future[U]]
  type RuleHandler = Handler[Command, Result]

  def apply(ruleHandler: RuleHandler, name: String, ver: Option[String] = None)(implicit system: ActorSystem): Route = new RuleApiService(ruleHandler, name, ver).moduleRoute
}

class RuleApiService(
  ruleProc: RuleApiService.RuleHandler,
  name:     String,
  ver:      Option[String] = None

)(implicit system: ActorSystem) extends RestModule(name, "3rd", ver) with SprayJsonSupport with StrictLogging {
  implicit val executor = system.dispatcher
  implicit val materializer = ActorMaterializer()

  // ----- < custom API segments > -----
  val doAction: server.Directive[(String, Command)] = path("actions" / Segment ~ Slash.?) & post & entity(as[Command])

  /**
   * The route's future completes only after the handler's future does.
   */
  def process(slug: String, cmd: Command): Route = { ctx =>
    logger.debug(s"process a Rule Command ${cmd.toString}")

    ruleProc(RuleEnvelope(slug, cmd)) flatMap { result =>
      result match {
        // S200 becomes 200, E400 becomes 400 and E403 becomes 403, each with the JSON result. Any
        // other Result gives a bare 404.
        case _: S200 =>
          complete(result.toJson(ResultJsonFormat))(ctx)

        case _: E400 =>
          complete(StatusCodes.BadRequest, result.toJson(ResultJsonFormat))(ctx)
        case _: E403 =>
          complete(StatusCodes.Forbidden, result.toJson(ResultJsonFormat))(ctx)

        case _ =>
          complete(StatusCodes.NotFound)(ctx)
      }
    }
  }

  /**
   * Every request not matching doAction is rejected.
   */
  override protected val route: Route =
    doAction { (slug, cmd) => process(slug, cmd) }

}
