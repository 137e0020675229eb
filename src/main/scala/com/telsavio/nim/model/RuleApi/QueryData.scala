/*
 * Label-value string pair with an implicit JSON format from ExtendedJsonProtocol.
 */
package com.telsavio.nim.model.RuleApi

import com.telsavio.nim.command.ExtendedJsonProtocol._

final case class QueryData(label: String, value: String)

object QueryData {implicit val QueryDataF = jsonFormat2(QueryData.apply)}
