/*
 * Rewrites Cassandra query log lines into a fixed key = "value" record. parsePhantom tests msg
 * against regexes for CREATE, INSERT, SELECT, UPDATE, DELETE and DROP statements, and the first
 * case that matches picks a per-command builder. That builder fills the groups it has and passes
 * None for the rest to msgFormat. replaceMsg then swaps the first span of log matched by the same
 * regex for that record, keeping any text before it. Messages that no case accepts get a marker
 * after their first semicolon instead.
 */
package com.telsavio.nim.model.log

/**
  * String pattern formats for Cassandra logs.
  */

trait CassandraPattern {
  /**
   * Command names written as the CMD value; each builder receives one as cmd.
   */
  private val createStr = "CREATE"
  private val insertStr = "INSERT"
  private val selectStr = "SELECT"
  private val updateStr = "UPDATE"
  private val deleteStr = "DELETE"
  private val dropStr = "DROP"

  /**
   * Wraps the value in double quotes and writes the literal None for an absent field, so
   * Some("users") gives "users" and None gives "None"; every field of the record thus has a quoted
   * value.
   */
  private def addQuo(s: Option[String]) = "\"" + s.getOrElse("None") + "\""

  /**
   * The regex is applied to the full log line, not to msg, and only its first match is replaced;
   * if the log does not contain a match, the log is returned unchanged. The format is quoted, as
   * its values may hold "$" or "\".
   */
  private def replaceMsg(regex: scala.util.matching.Regex, log: String, format: String) =
    (regex replaceFirstIn(log, scala.util.matching.Regex.quoteReplacement(format)))

  /**
    * Phantom queries
    * RegEx build for CQl queries that from Phantom library.
    */

  private val createP1 = """Executing query: CREATE TABLE IF NOT EXISTS \w*.(\w*) \(([\S*, ]*)\);[ ]*""".r

  /**
   * Group one is the index name and group two the whole ON target; they are passed on as db and
   * values.
   */
  private val createP2 = """Executing query: CREATE INDEX IF NOT EXISTS (\w*) ON (\S*);[ ]*""".r

  private val createP3 = """Creating secondary indexes on \w*.(\w*)[ ]*""".r

  /**
   * The part before the dot is matched but not captured, so only the name after it reaches the
   * record. [ IF NOT EXISTS]* is a character class, so any run of those letters and spaces is
   * accepted before the semicolon.
   */
  private val insertP1 = """Executing query: INSERT INTO \w*.(\w*) \(([\S*, ]*)\) VALUES\(([\S*, ]*)\)[ IF NOT EXISTS]*;[ ]*""".r

  private val insertP2 = """Executing query: INSERT INTO \w*.(\w*) \(([\S*, ]*)\) VALUES\(([\S*, ]*)\)[ IF NOT EXISTS]*USING TTL (\d*);[ ]*""".r

  private val selectP1 = """Executing query: SELECT ([\S*, ]*) FROM \w*.(\w*);[ ]*""".r

  private val selectP2 = """Executing query: SELECT ([\S*, ]*) FROM \w*.(\w*) LIMIT (\d*);[ ]*""".r

  /**
   * [\w* = \S*]* is also a character class, so the WHERE group takes any run of non-space
   * characters and spaces, not just one condition.
   */
  private val selectP3 = """Executing query: SELECT[ DISTINCT]* ([\S*, ]*) FROM \w*.(\w*) WHERE ([\w* = \S*]*);[ ]*""".r

  private val selectP4 = """Executing query: SELECT ([\S*, ]*) FROM \w*.(\w*) WHERE (\w* = \S*) LIMIT (\d*);[ ]*""".r

  private val selectP5 = """Executing query: SELECT ([\S*, ]*) FROM \w*.(\w*) WHERE (\w* = \S*) AND ([\w* [=<>] \S*]*);[ ]*""".r

  private val selectP6 = """Executing query: SELECT ([\S*, ]*) FROM \w*.(\w*) WHERE (\w* = \S*) AND (\w* [=<>] \S*) LIMIT (\d*);[ ]*""".r

  private val selectP7 = """Executing query: SELECT ([\S*, ]*) FROM \w*.(\w*) WHERE (\w* = \S*) AND (\w* [=<>] \S*) AND (\w* [=<>] \S*) LIMIT (\d*);[ ]*""".r

  private val selectP8 = """Executing query: SELECT ([\S*, ]*) FROM \w*.(\w*) WHERE (\w* = \S*) AND (\w* [=<>] \S*) AND (\w* [=<>] \S*) AND (\w* [=<>] \S*) LIMIT (\d*);[ ]*""".r

  /**
   * The SET group takes a run of assignments and commas as one string; the optional IF EXISTS is
   * again a character class.
   */
  private val updateP1 = """Executing query: UPDATE \w*.(\w*) SET ([\w* = \S*,]*) WHERE (\w* = \S*)[ IF EXISTS]*;[ ]*""".r

  private val updateP2 = """Executing query: UPDATE \w*.(\w*) SET ([\w* = \S*,]*) WHERE (\w* = \S*) AND (\w* = \S*)[ IF EXISTS]*;[ ]*""".r

  /**
   * DELETE forms accept one to three equality conditions joined by AND; each one becomes WHERE,
   * AND and AND2 in order.
   */
  private val deleteP1 = """Executing query: DELETE FROM \w*.(\w*) WHERE (\w* = \S*);[ ]*""".r

  private val deleteP2 = """Executing query: DELETE FROM \w*.(\w*) WHERE (\w* = \S*) AND (\w* = \S*);[ ]*""".r

  private val deleteP3 = """Executing query: DELETE FROM \w*.(\w*) WHERE (\w* = \S*) AND (\w* = \S*) AND (\w* = \S*);[ ]*""".r

  private val dropP1 = """Executing query: DROP TABLE \w*.(\w*);[ ]*""".r

  /**
   * A Scala regex pattern matches only when it covers all of msg, and the cases run top to bottom.
   * Forms with more clauses are tried ahead of shorter ones of the same command. Example: msg
   * "Executing query: DROP TABLE ks.users;" reaches dropP1 with db = users, and the DROP record
   * replaces that query text within log.
   */
  def parsePhantom(log: String, msg: String) = msg match {

    case createP3(db) =>
      replaceMsg(createP3, log, createF(createStr, db, None))
    case createP2(db, values) =>
      replaceMsg(createP2, log, createF(createStr, db, Some(values)))
    case createP1(db, values) =>
      replaceMsg(createP1, log, createF(createStr, db, Some(values)))

    case insertP2(db, insertInto, values, ttl) =>
      replaceMsg(insertP2, log, insertF(insertStr, db, insertInto, values, Some(ttl)))
    case insertP1(db, insertInto, values) =>
      replaceMsg(insertP1, log, insertF(insertStr, db, insertInto, values, None))

    case selectP8(select, db, where, and, and2, and3, limit) =>
      replaceMsg(selectP8, log, selectF(selectStr, db, select, Some(where), Some(and), Some(and2), Some(and3), Some(limit)))
    case selectP7(select, db, where, and, and2, limit) =>
      replaceMsg(selectP7, log, selectF(selectStr, db, select, Some(where), Some(and), Some(and2), None, Some(limit)))
    case selectP6(select, db, where, and, limit) =>
      replaceMsg(selectP6, log, selectF(selectStr, db, select, Some(where), Some(and), None, None, Some(limit)))
    case selectP5(select, db, where, and) =>
      replaceMsg(selectP5, log, selectF(selectStr, db, select, Some(where), Some(and), None, None, None))
    case selectP4(select, db, where, limit) =>
      replaceMsg(selectP4, log, selectF(selectStr, db, select, Some(where), None, None, None, Some(limit)))
    case selectP3(select, db, where) =>
      replaceMsg(selectP3, log, selectF(selectStr, db, select, Some(where), None, None, None, None))
    case selectP2(select, db, limit) =>
      replaceMsg(selectP2, log, selectF(selectStr, db, select, None, None, None, None, Some(limit)))
    case selectP1(select, db) =>
      replaceMsg(selectP1, log, selectF(selectStr, db, select, None, None, None, None, None))

    case updateP2(db, set, where, and) =>
      replaceMsg(updateP2, log, updateF(updateStr, db, set, where, Some(and)))
    case updateP1(db, set, where) =>
      replaceMsg(updateP1, log, updateF(updateStr, db, set, where, None))

    case deleteP3(db, where, and, and2) =>
      replaceMsg(deleteP3, log, deleteF(deleteStr, db, where, Some(and), Some(and2)))
    case deleteP2(db, where, and) =>
      replaceMsg(deleteP2, log, deleteF(deleteStr, db, where, Some(and), None))
    case deleteP1(db, where) =>
      replaceMsg(deleteP1, log, deleteF(deleteStr, db, where, None, None))
    case dropP1(db) =>
      replaceMsg(dropP1, log, dropF(dropStr, db))

    // For an unmatched msg, log keeps its text with [Can not parsed] added after its first
    // semicolon; a log with no semicolon is returned as it is.
    case _ => log.replaceFirst(";", "; [Can not parsed]")
  }

  /* Format strings with unused fields left as None */

  private def createF(cmd: String, db: String, values: Option[String]) =
    // CREATE fills only DB and, for the index and table forms, VALUES.
    msgFormat(cmd, db, None, None, values, None, None, None, None, None, None, None)

  private def insertF(cmd: String, db: String, insertInto: String, values: String, ttl: Option[String]) =
    // The column list goes to INSERTINTO and the values list to VALUES; TTL is set only by the
    // USING TTL form.
    msgFormat(cmd, db, None, Some(insertInto), Some(values), ttl, None, None, None, None, None, None)

  private def selectF(cmd: String, db: String, select: String, where: Option[String], and: Option[String], and2: Option[String], and3: Option[String], limit: Option[String]) =
    msgFormat(cmd, db, Some(select), None, None, None, where, and, and2, and3, limit, None)

  private def updateF(cmd: String, db: String, updateSet: String, where: String, and: Option[String]) =
    // The SET assignments go to the last parameter, updateSet, which is printed right after
    // SELECT.
    msgFormat(cmd, db, None, None, None, None, Some(where), and, None, None, None, Some(updateSet))

  private def deleteF(cmd: String, db: String, where: String, and: Option[String], and2: Option[String]) =
    msgFormat(cmd, db, None, None, None, None, Some(where), and, and2, None, None, None)

  private def dropF(cmd: String, db: String) =
    // DROP fills CMD and DB only; the other ten fields print as "None".
    msgFormat(cmd, db, None, None, None, None, None, None, None, None, None, None)

  /* Format strings */

  private def msgFormat(cmd: String, db: String, select: Option[String], insertInto: Option[String],
                        values: Option[String], ttl: Option[String], where: Option[String], and: Option[String],
                        and2: Option[String], and3: Option[String], limit: Option[String], updateSet: Option[String]) = {
    // Fields are written in the same order whatever the command, so every record has one layout:
    // CMD, DB, SELECT, UPDATESET, INSERTINTO, VALUES, TTL, WHERE, AND, AND2, AND3, LIMIT, each set
    // to a quoted value.
    s"CMD = ${addQuo(Some(cmd))}, DB = ${addQuo(Some(db))}, SELECT = ${addQuo(select)}, UPDATESET = ${addQuo(updateSet)}, " +
      s"INSERTINTO = ${addQuo(insertInto)}, VALUES = ${addQuo(values)}, TTL = ${addQuo(ttl)}, WHERE = ${addQuo(where)}, " +
      s"AND = ${addQuo(and)}, AND2 = ${addQuo(and2)}, AND3 = ${addQuo(and3)}, LIMIT = ${addQuo(limit)}"
  }
}
