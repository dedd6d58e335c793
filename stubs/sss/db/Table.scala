// Stand-in for the maker's sss.db library: rows, views and tables read and written over JDBC.
package sss.db

import java.sql.{Connection, PreparedStatement, ResultSet, ResultSetMetaData, Statement}

class Row(val asMap: Map[String, Any]) {
  private def number(col: String): Number = asMap(col.toLowerCase).asInstanceOf[Number]
  def id: Long = long("id")
  def string(col: String): String = asMap(col.toLowerCase).asInstanceOf[String]
  def long(col: String): Long = number(col).longValue
  def longOpt(col: String): Option[Long] = Option(number(col)).map(_.longValue)
  def byte_(col: String): Byte = number(col).byteValue
  def boolean(col: String): Boolean = asMap(col.toLowerCase).asInstanceOf[Boolean]
  def arrayByte(col: String): Array[Byte] = asMap(col.toLowerCase).asInstanceOf[Array[Byte]]
  override def toString: String = asMap.toString
}

/** Plain JDBC calls shared by views, tables and queries; values always go as parameters. */
private[db] object Jdbc {

  def prepare(conn: Connection, sql: String, params: Seq[Any], keys: Boolean = false): PreparedStatement = {
    val st = conn.prepareStatement(sql, if (keys) Statement.RETURN_GENERATED_KEYS else Statement.NO_GENERATED_KEYS)
    params.zipWithIndex.foreach { case (p, i) => st.setObject(i + 1, p) }
    st
  }

  def columns(meta: ResultSetMetaData): ColumnsMetaInfo =
    (1 to meta.getColumnCount).map(i => meta.getColumnLabel(i).toLowerCase)

  def rows(rs: ResultSet): IndexedSeq[Row] = {
    val cols = columns(rs.getMetaData)
    val result = IndexedSeq.newBuilder[Row]
    while (rs.next()) result += new Row(cols.zipWithIndex.map { case (c, i) => c -> rs.getObject(i + 1) }.toMap)
    result.result()
  }

  def query(conn: Connection, sql: String, params: Seq[Any]): IndexedSeq[Row] = {
    val st = prepare(conn, sql, params)
    try rows(st.executeQuery()) finally st.close()
  }
}

class View private[db](val name: String) {

  import Jdbc._

  def filter(where: Where): FutureTx[QueryResults[Row]] =
    new FutureTx(conn => query(conn, s"SELECT * FROM $name${where.sql}", where.params))

  def map[T](f: Row => T, where: Where = Where()): FutureTx[QueryResults[T]] = filter(where).map(_.map(f))

  def find(where: Where): FutureTx[Option[Row]] = filter(where).map(_.headOption)

  def count(): FutureTx[Long] = new FutureTx(conn => query(conn, s"SELECT COUNT(*) AS n FROM $name", Nil).head.long("n"))
}

class Table private[db](name: String) extends View(name) {

  import Jdbc._

  private def update(conn: Connection, sql: String, params: Seq[Any], keys: Boolean = false): PreparedStatement = {
    val st = prepare(conn, sql, params, keys)
    st.executeUpdate()
    st
  }

  private def byId(conn: Connection, id: Any): Row = query(conn, s"SELECT * FROM $name WHERE id = ?", Seq(id)).head

  /** HSQLDB's key set for a table with no generated id can come back closed, so keys are asked for only with an id. */
  private def hasId(conn: Connection): Boolean = {
    val rs = conn.getMetaData.getColumns(null, null, name.toUpperCase, "ID")
    try rs.next() finally rs.close()
  }

  def insert(values: Map[String, Any]): FutureTx[Row] = new FutureTx(conn => {
    val (cols, params) = values.toSeq.unzip
    val keys = hasId(conn)
    val st = update(conn, s"INSERT INTO $name (${cols.mkString(", ")}) VALUES (${cols.map(_ => "?").mkString(", ")})", params, keys)
    try {
      val ids = if (keys) rows(st.getGeneratedKeys).headOption.flatMap(_.asMap.get("id")) else None
      ids.fold(new Row(values.map { case (k, v) => k.toLowerCase -> v }))(byId(conn, _))
    } finally st.close()
  })

  def updateRow(values: Map[String, Any]): FutureTx[Row] = new FutureTx(conn => {
    val (cols, params) = (values - "id").toSeq.unzip
    update(conn, s"UPDATE $name SET ${cols.map(c => s"$c = ?").mkString(", ")} WHERE id = ?", params :+ values("id")).close()
    byId(conn, values("id"))
  })

  def persist(values: Map[String, Any]): FutureTx[Row] =
    if (values.contains("id")) updateRow(values) else insert(values)

  def delete(where: Where): FutureTx[Int] = new FutureTx(conn => {
    val st = update(conn, s"DELETE FROM $name${where.sql}", where.params)
    try st.getUpdateCount finally st.close()
  })
}
