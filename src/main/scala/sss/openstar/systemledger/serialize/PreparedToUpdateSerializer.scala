/*
 * Serializes a PreparedToUpdate as a type code byte, then the proposal identifier,
 * replay-prevention height and unique message, and decodes the same order back.
 */
package sss.openstar.systemledger.serialize

import sss.ancillary.Serialize._
import sss.openstar.systemledger.{PreparedToUpdate, PreparedToUpdateCode}

object PreparedToUpdateSerializer extends Serializer[PreparedToUpdate] {

  override def toBytes(u: PreparedToUpdate): Array[Byte] = {

    ByteSerializer(PreparedToUpdateCode) ++
      StringSerializer(u.proposalUniqueIdentifier) ++
      LongSerializer(u.replayPreventionBlockHeight) ++
      LongSerializer(u.uniqueMessage)
  }

  override def fromBytes(b: Array[Byte]): PreparedToUpdate = {

    val (code, uniqueId, replayHeight, uniqueMsg) =
      b.extract(
        ByteDeSerialize,
        StringDeSerialize,
        LongDeSerialize,
        LongDeSerialize
      )
    // A failed require throws IllegalArgumentException, so bytes of another message type are
    // rejected rather than misread.
    require(code == PreparedToUpdateCode, s"Expected UpdateNotificationCode ${PreparedToUpdateCode}, got ${code}")
    new PreparedToUpdate(replayHeight, uniqueId) {
      override val uniqueMessage: Long = uniqueMsg
    }
  }
}
