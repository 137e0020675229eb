package com.telsavio.nim.service

import akka.http.scaladsl.server.Directives.{pathPrefix, _}
import akka.http.scaladsl.server.Route
import ch.megard.akka.http.cors.CorsDirectives.cors

abstract class RestModule(name: String, srv: String, ver: Option[String]) {

	/** The route defined for the REST API. */
	protected val route: Route

	/** The final route with CORS support, name and service prefix, and an optional version prefix. */
	final protected val moduleRoute: Route =
		cors() {
			// Matches two leading path segments, name then srv, so "a" and "b" serve under /a/b.
			pathPrefix(name / srv) {
				ver match {
					case Some(v) => pathPrefix(v) {
						route
					}
					// Unversioned modules mount route directly under name/srv.
					case None => route
				}
			}
		}
}
