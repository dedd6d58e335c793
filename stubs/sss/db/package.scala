// Stand-in for the maker's sss.db library: query results and where clauses.
package sss

package object db {

  type QueryResults[T] = IndexedSeq[T]

  /** The column names of a query, in its order. */
  type ColumnsMetaInfo = IndexedSeq[String]

  /** Values always go to the driver as parameters. */
  case class Where(clause: String = "", params: Seq[Any] = Nil, orderBy: Seq[String] = Nil) {
    def using(values: Any*): Where = copy(params = params ++ values)
    def orderAsc(col: String): Where = copy(orderBy = orderBy :+ s"$col ASC")
    def in(values: Set[_]): Where =
      copy(clause = s"$clause IN (${values.toSeq.map(_ => "?").mkString(",")})", params = params ++ values.toSeq)
    private[db] def sql: String =
      (if (clause.isEmpty) "" else s" WHERE $clause") + (if (orderBy.isEmpty) "" else orderBy.mkString(" ORDER BY ", ", ", ""))
  }

  def where(colValues: (String, Any)*): Where =
    Where(colValues.map(cv => s"${cv._1} = ?").mkString(" AND "), colValues.map(_._2))

  def where(col: String): Where = Where(col)

  def where(sql: String, params: Seq[Any]): Where = Where(sql, params)
}
