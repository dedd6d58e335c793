/*
 * Converts a SetPaywall to bytes and back. toBytes writes a type code and then the fields.
 * fromBytes reads them in the same order, checks the code and rebuilds the object with its
 * original unique message.
 */
package sss.openstar.identityledger.serialize

import sss.ancillary.Serialize._
import sss.openstar.identityledger._

object SetPaywallSerializer extends Serializer[SetPaywall] {
  override def toBytes(setPaywall: SetPaywall): Array[Byte] = {
    // Byte layout is the code byte, the unique message as a long, identity, category and then the
    // optional amount.
    ByteSerializer(SetPaywallCode) ++
      LongSerializer(setPaywall.uniqueMessage) ++
      StringSerializer(setPaywall.identity) ++
      StringSerializer(setPaywall.category) ++
      OptionSerializer[Long](setPaywall.amount, LongSerializer).toBytes
  }

  override def fromBytes(bytes: Array[Byte]): SetPaywall = {

    val (code, uniqueMsg, identity, category, amount) =
      // The deserializers must be listed in the same order as the fields toBytes writes.
      bytes.extract(
        ByteDeSerialize,
        LongDeSerialize,
        StringDeSerialize,
        StringDeSerialize,
        OptionDeSerialize(LongDeSerialize)
      )

    // A different leading byte means the bytes encode another message type, so decoding fails with
    // IllegalArgumentException.
    require(code == SetPaywallCode,
      s"Wrong leading byte for SetPaywall ${bytes.head} instead of $SetPaywallCode")

    // keep the deserialized unique message instead of generating a new one
    new SetPaywall(identity, category, amount) {
      override val uniqueMessage = uniqueMsg
    }
  }
}
