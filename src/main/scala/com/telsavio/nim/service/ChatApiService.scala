/*
 * Serves a POST endpoint that receives a chat Command and checks a signature header against
 * hmac256 of the app key and the body re-serialised to JSON. Matching requests go to an injected
 * handler, and the type of its Future result picks the HTTP status.
 */
package com.telsavio.nim.service

import akka.actor.ActorSystem
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.model.{HttpResponse, StatusCodes}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import akka.stream.ActorMaterializer
import com.telsavio.nim.command.api.ChatApi
import com.telsavio.nim.command.api.ChatApi.{ChatEnvelope, Command, E400, E403, Result, S200}
import com.telsavio.nim.server.SDKServer._
import com.typesafe.scalalogging.StrictLogging

import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest

import scala.concurrent.{ExecutionContextExecutor, Future}

object ChatApiService {
  type Handler[T <: Command, U <: Result] = T => Future[U]
  type ChatHandler = Handler[Command, Result]

  /**
   * Builds the service and returns only its moduleRoute.
   */
  def apply(chatHandler: ChatHandler, name: String, ver: Option[String] = None)(implicit system: ActorSystem) =
    new ChatApiService(chatHandler, name, ver).moduleRoute
}

class ChatApiService(chatProc: ChatApiService.ChatHandler,
                     name: String,
                     ver: Option[String] = None
                    )(implicit system: ActorSystem)
  extends RestModule(name, "3rd", ver)
    with SprayJsonSupport
    with StrictLogging {

  implicit val executor: ExecutionContextExecutor = system.dispatcher
  implicit val materializer: ActorMaterializer = ActorMaterializer()

  import spray.json._

  import ChatApi._

  /**
   * Matches "chatevent" with an optional trailing slash, POST only, and unmarshals the body as a
   * Command.
   */
  val chatEvent = path("chatevent" ~ Slash.?) & post & entity(as[Command])

  /**
   * The header signature becomes the envelope's accessToken. S200 is sent as JSON with status 200,
   * E400 as 400 and E403 as 403, each with the result body. Any other Result gets a bare 404.
   */
  def process(accessToken: String, cmd: Command): Route = ctx => {
    logger.debug(s"process a Chat Command ${cmd.toString}")
    chatProc(ChatEnvelope(accessToken, cmd))
      .flatMap {
        result =>
          result match {
            case e200: S200 =>
              complete(result.toJson)(ctx)
            case e400: E400 =>
              complete(StatusCodes.BadRequest, result.toJson)(ctx)
            case e403: E403 =>
              complete(StatusCodes.Forbidden, result.toJson)(ctx)

            case _ =>
              complete(StatusCodes.NotFound)(ctx)
          }
      }
  }

  override protected val route: Route = {
    // Requests without this header are rejected before the body is read.
    headerValueByName("X-JoinMe-Signature") {
      signature => {
        chatEvent {
          req =>
            // The digest covers the Command as re-serialised by toJson, not the raw request bytes.
            // A mismatch returns 401.
            if (MessageDigest.isEqual(hmac256(appKey, req.toJson.toString()).getBytes(UTF_8), signature.getBytes(UTF_8))) {
              logger.info("debug test header analyses")
              // An empty header also returns 401.
              if (signature.nonEmpty) {
                logger.info("debug test signature.nonEmpty")
                process(signature, req)
              } else {
                complete(HttpResponse(StatusCodes.Unauthorized))
              }
            } else {
              complete(HttpResponse(StatusCodes.Unauthorized))
            }
        }
      }
    }
  }
}
