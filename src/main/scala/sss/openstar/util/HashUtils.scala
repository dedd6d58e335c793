package sss.openstar.util

import sss.openstar.hash.{Digest32, SecureCryptographicHash}

import scala.util.{Success, Try}

object HashUtils {

  val pageSize = 100

  /** Chains the hash over every row of every page, asking for pages until one comes back short. */
  def apply(pages: (Long, Int) => Try[Seq[Array[Byte]]]): Try[Digest32] = {
    def hashFrom(start: Long, acc: Array[Byte]): Try[Array[Byte]] = pages(start, pageSize) flatMap { page =>
      val hashed = page.foldLeft(acc)((h, row) => SecureCryptographicHash.hash(h ++ row))
      if (page.size < pageSize) Success(hashed) else hashFrom(start + pageSize, hashed)
    }
    hashFrom(0, SecureCryptographicHash.hash(Array.emptyByteArray)).map(Digest32)
  }
}
