/*
 * Turns a CancelUpdate into bytes as a type code byte, replay-prevention height, unique message
 * and identifier, and reads that same order back, failing when the first byte is not the cancel
 * code.
 */
package sss.openstar.systemledger.serialize

import sss.ancillary.Serialize._
import sss.openstar.systemledger.{CancelUpdate, CancelUpdateCode}

object CancelUpdateSerializer extends Serializer[CancelUpdate] {

  override def toBytes(u: CancelUpdate): Array[Byte] = {

    ByteSerializer(CancelUpdateCode) ++
      LongSerializer(u.replayPreventionBlockHeight) ++
      LongSerializer(u.uniqueMessage) ++
      StringSerializer(u.uniqueIdentifier)
  }

  override def fromBytes(b: Array[Byte]): CancelUpdate = {

    val (code, replayHeight, uniqueMsg, uniqueId) =
      b.extract(
        ByteDeSerialize,
        LongDeSerialize,
        LongDeSerialize,
        StringDeSerialize
      )
    require(code == CancelUpdateCode, s"Expected UpdateNotificationCode ${CancelUpdateCode}, got ${code}!")
    // The decoded uniqueMessage overrides the class's own value.
    new CancelUpdate(replayHeight, uniqueId) {
      override val uniqueMessage: Long = uniqueMsg
    }
  }
}
