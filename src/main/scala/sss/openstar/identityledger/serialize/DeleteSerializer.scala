/*
 * Writes a Delete as its code byte, uniqueMessage and identity, and reads them back in that order.
 * Decoding fails unless the first byte is DeleteCode, and the rebuilt Delete keeps the
 * uniqueMessage read from the bytes.
 */
package sss.openstar.identityledger.serialize

import sss.ancillary.Serialize._
import sss.openstar.identityledger.{Delete, DeleteCode}

object DeleteSerializer extends Serializer[Delete] {

  override def toBytes(t: Delete): Array[Byte] = DeleteCode ++ t.uniqueMessage ++ t.identity.toBytes

  override def fromBytes(bytes: Array[Byte]): Delete = {
    val (code, unique, identity) = bytes.extract(ByteDeSerialize, LongDeSerialize, StringDeSerialize)

    require(code == DeleteCode, s"Wrong leading byte for Delete ${bytes.head} instead of $DeleteCode")

    new Delete(identity) {
      override val uniqueMessage: Long = unique
    }
  }
}
