// Stand-in for the maker's sss.db library (Db): tables and views of a JDBC database, HSQLDB in memory
// here, with one transaction per run.
package sss.db

import java.sql.{Connection, DriverManager}

import scala.concurrent.ExecutionContext
import scala.util.Try

case class AsyncRunContext(ec: ExecutionContext)

class Db(url: String) {

  val asyncRunContext: AsyncRunContext = AsyncRunContext(ExecutionContext.global)

  private val current = new ThreadLocal[Connection]

  def table(name: String): Table = new Table(name)

  def view(name: String): View = new View(name)

  def select(sql: String): Query = new Query(sql, this)

  def executeSql(sql: String): FutureTx[Int] = new FutureTx(conn => {
    val st = conn.createStatement()
    try st.executeUpdate(sql) finally st.close()
  })

  /** Commits on success and rolls back on failure; a run nested in another on this thread joins it. */
  private[db] def runSync[T](ftx: FutureTx[T]): Try[T] = Option(current.get) match {
    case Some(conn) => Try(ftx.run(conn))
    case None =>
      val conn = DriverManager.getConnection(url, "SA", "")
      current.set(conn)
      try {
        conn.setAutoCommit(false)
        val result = Try(ftx.run(conn))
        if (result.isSuccess) conn.commit() else conn.rollback()
        result
      } finally {
        current.remove()
        conn.close()
      }
  }
}

object Db {
  /** An HSQLDB database held in memory under this name, e.g. for tests. */
  def inMemory(name: String): Db = new Db(s"jdbc:hsqldb:mem:$name")
}
