package com.telsavio.nim.service

import akka.actor.ActorSystem
import akka.http.scaladsl.model.StatusCodes._
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server._
import akka.stream.ActorMaterializer
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport

import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.{ ExecutionContextExecutor, Future }

import spray.json._

import com.telsavio.nim.command.api._
/**
  * @api {RESTful API Modules} RuleDynamic
  * @apiGroup RuleDynamicApi
  * @apiDescription <h4>RuleDynamic Apis 定義如何與系統其他部件的互動</h4>
  **/
class RuleDynamicApiService(giggoProc: RuleDynamicApiService.RuleDynamicHandler, name: String, ver: Option[String] = None)(implicit system: ActorSystem) extends RestModule(name, "3rd", ver) with SprayJsonSupport with StrictLogging {
  import RuleDynamicApi.{ CommandJsonFormat, ResultJsonFormat }

  implicit val executor:   ExecutionContextExecutor = system.dispatcher
  implicit val materializer: ActorMaterializer    = ActorMaterializer()
/**
  * @api {async} /actions/:slug/fields/:field/options 01. [POST]動態選項
  * @apiName DynamicOptions
  * @apiGroup RuleDynamicApi
  * @apiDescription <h6>*描述</h6> 用來取得下拉式選單的動態選項
  * @apiParam (path 參數) {string} slug 選項綁定的欄位id
  * @apiParam (path 參數) {string} field 選項需要的欄位id (不傳給處理程式)
  *
  * @apiParam (body 參數) {Object} body RuleDynamicApi Command (json)
  *
  * @apiSuccess (Success 200) {Object} body S200 結果 (json)
  *
  * @apiError (Error 4xx) 400 Bad Request E400 結果 (json)
  * @apiError (Error 4xx) 403 Forbidden E403 結果 (json)
  * @apiError (Error 4xx) 404 其他結果
  **/

  val getDynOption: Directive[(String, String, RuleDynamicApi.Command)] = {
    path("actions" / Segment / "fields" / Segment / "options").&(post) & {
      entity(as[RuleDynamicApi.Command])
    }
  }

  logger.debug("route RuleDynamicApiService")
  override protected val route: Route = {
    // The field segment must match for routing but is not passed on.
    getDynOption { (slug, field, req) =>
      process(slug,  req)
    }
  }

  def process(slug: String, cmd: RuleDynamicApi.Command): Route = {
    ctx =>
    logger.debug(s"process a RuleDynamicApi Command ${cmd.toString}")
    // The slug is wrapped with the command in an envelope, so the handler gets both as one
    // Command.
    giggoProc.apply(RuleDynamicApi.RuleDynamicEnvelope(slug, cmd)).flatMap {
      // The ascription to Result makes toJson use the Result format, so one writer serializes
      // every outcome.
      case a: RuleDynamicApi.S200 => complete((a: RuleDynamicApi.Result).toJson)(ctx)
      case a: RuleDynamicApi.E400 => complete(BadRequest, (a: RuleDynamicApi.Result).toJson)(ctx)
      case a: RuleDynamicApi.E403 => complete(Forbidden, (a: RuleDynamicApi.Result).toJson)(ctx)
      // Any other Result subtype becomes a bare 404 with no body.
      case _ => complete(NotFound)(ctx)
    }
  }
}

object RuleDynamicApiService  {
  type Handler[T <: RuleDynamicApi.Command, U <: RuleDynamicApi.Result] = T => Future[U]
  type RuleDynamicHandler = Handler[RuleDynamicApi.Command, RuleDynamicApi.Result]

  /**
   * Each call builds a new service with its own materializer and returns only its moduleRoute.
   */
  def apply(giggoHandler: RuleDynamicHandler, name: String, ver: Option[String] = None)(implicit system: ActorSystem): Route = {
    new RuleDynamicApiService(giggoHandler, name, ver).moduleRoute
  }
}
