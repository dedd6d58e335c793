/*
 * Writes a Rescue as code, uniqueMessage, rescuer, identity, public key and tag. Decoding reads
 * the same order back, requires RescueCode first and keeps the written uniqueMessage.
 */
package sss.openstar.identityledger.serialize

import scorex.crypto.signatures.PublicKey
import sss.ancillary.Serialize._
import sss.openstar.identityledger.{Rescue, RescueCode}

object RescueSerializer extends Serializer[Rescue] {

  override def toBytes(t: Rescue): Array[Byte] =
    // The rescuer precedes the identity, matching the two string reads in fromBytes; swapping only
    // one side swaps the two names.
    RescueCode ++ t.uniqueMessage ++ t.rescuer ++ t.identity ++ ByteArraySerializer(t.pKey) ++ t.tag.toBytes

  override def fromBytes(bytes: Array[Byte]): Rescue = {
    val (code, unique, rescuer, identity, pKey, tag) = bytes.extract(
      ByteDeSerialize, LongDeSerialize, StringDeSerialize, StringDeSerialize, ByteArrayDeSerialize, StringDeSerialize)

    require(code == RescueCode, s"Wrong leading byte for Rescue ${bytes.head} instead of $RescueCode")

    new Rescue(rescuer, identity, PublicKey(pKey), tag) {
      override val uniqueMessage: Long = unique
    }
  }
}
