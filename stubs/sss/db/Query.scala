// Stand-in for the maker's sss.db library: a select read page by page, and a row written to bytes.
package sss.db

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8

class Query private[db](sql: String, db: Db) {

  lazy val columnsMetaInfo: ColumnsMetaInfo = db.runSync(new FutureTx(conn => {
    val st = conn.prepareStatement(sql)
    try Jdbc.columns(st.getMetaData) finally st.close()
  })).get

  def page(start: Long, pageSize: Int, params: Seq[Any] = Nil): FutureTx[QueryResults[Row]] =
    new FutureTx(conn => Jdbc.query(conn, s"$sql LIMIT ? OFFSET ?", params :+ pageSize :+ start))
}

object RowSerializer {

  private def bytesOf(value: Any): Array[Byte] = value match {
    case bytes: Array[Byte] => bytes
    case n: Number => ByteBuffer.allocate(8).putLong(n.longValue).array()
    case other => other.toString.getBytes(UTF_8)
  }

  /** Each column in the given order: a 0 byte for null, else a 1 byte, a 4 byte length and the value's bytes. */
  implicit class RowToBytes(row: Row) {
    def toBytes(columns: ColumnsMetaInfo): Array[Byte] = columns.toArray.flatMap(col =>
      Option(row.asMap(col)).map(bytesOf).fold(Array[Byte](0))(bytes =>
        1.toByte +: (ByteBuffer.allocate(4).putInt(bytes.length).array() ++ bytes)))
  }
}
