/*
 * Copies or replaces whole tables with plain SQL, and turns a paged query into the page function
 * that HashUtils.apply hashes.
 */
package sss.openstar.util

import sss.db._
import sss.db.ops.DbOps._

import scala.util.Try

trait TableCopy {

  /**
   * Both names are spliced into the SQL as given. The new table takes the source's columns and
   * rows.
   */
  def copyTable(from: String, to: String)(implicit db: Db): FutureTx[Int] =
    db.executeSql(s"CREATE TABLE $to AS (SELECT * FROM $from) WITH DATA")

  /**
   * Deletes before inserting, so the target ends up with only the source's rows. The result is the
   * Int from the insert.
   */
  def replaceTable(target: String, source: String)(implicit db: Db): FutureTx[Int] = for {
    _ <- db.executeSql(s"DELETE FROM $target")
    copied <- db.executeSql(s"INSERT INTO $target SELECT * FROM $source")
  } yield copied

  /**
   * Applying the first argument list gives the (start, pageSize) function HashUtils asks for. Each
   * page is run synchronously and blocks until it is read.
   */
  def pageGenerator(query: Query, rowToBytes: Row => Array[Byte], params: Seq[Any])
                   (start: Long, pageSize: Int)(implicit db: Db): Try[Seq[Array[Byte]]] =
    query.page(start, pageSize, params).map(_.map(rowToBytes)).dbRunSync
}
