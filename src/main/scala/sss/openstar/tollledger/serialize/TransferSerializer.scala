/*
 * Converts a Transfer to bytes and back, writing a type code byte, then the amount, the unique
 * message and the recipient strings.
 */
package sss.openstar.tollledger.serialize

import sss.ancillary.Serialize._
import sss.openstar.tollledger.TollLedger._

object TransferSerializer extends Serializer[Transfer] {

  override def toBytes(t: Transfer): Array[Byte] = {
    ByteSerializer(TransferCode) ++
      LongSerializer(t.amount) ++
      LongSerializer(t.uniqueMessage) ++
      SequenceSerializer(t.recipients.map(StringSerializer(_))).toBytes

  }

  override def fromBytes(b: Array[Byte]): Transfer = {
    // Reads the fields in the same order toBytes writes them.
    val (code, a, u, recips) = b.extract(
      ByteDeSerialize,
      LongDeSerialize,
      LongDeSerialize,
      SequenceDeSerialize(_.extract(StringDeSerialize)))
    // Throws IllegalArgumentException when the first byte is not the Transfer code.
    require(code == TransferCode, s"Wrong code for Transfer? Was ${code}, should be ${TransferCode}")
    // Restore the serialized unique message instead of generating a new one
    new Transfer(recips, a) {
      override val uniqueMessage: Long = u
    }
  }
}
