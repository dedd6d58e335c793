/*
 * Writes a Link as code, uniqueMessage, identity, public key and tag, and reads them back in that
 * order. Decoding requires LinkCode first, and the rebuilt Link keeps its written uniqueMessage.
 */
package sss.openstar.identityledger.serialize

import scorex.crypto.signatures.PublicKey
import sss.ancillary.Serialize._
import sss.openstar.identityledger.{Link, LinkCode}

object LinkSerializer extends Serializer[Link] {

  override def toBytes(t: Link): Array[Byte] =
    LinkCode ++ t.uniqueMessage ++ t.identity ++ ByteArraySerializer(t.pKey) ++ t.tag.toBytes

  override def fromBytes(bytes: Array[Byte]): Link = {
    val (code, unique, identity, pKey, tag) =
      bytes.extract(ByteDeSerialize, LongDeSerialize, StringDeSerialize, ByteArrayDeSerialize, StringDeSerialize)

    require(code == LinkCode, s"Wrong leading byte for Link ${bytes.head} instead of $LinkCode")

    new Link(identity, PublicKey(pKey), tag) {
      override val uniqueMessage: Long = unique
    }
  }
}
