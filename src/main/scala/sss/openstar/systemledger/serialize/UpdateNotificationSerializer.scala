/*
 * Writes an UpdateNotification as a type code byte, three longs, identifier and URL strings, and
 * the checksum digest bytes, then reads them back in the same order, rejecting a wrong leading
 * code.
 */
package sss.openstar.systemledger.serialize

import sss.ancillary.Serialize._
import sss.openstar.hash.Digest32
import sss.openstar.systemledger.{UpdateNotification, UpdateNotificationCode}

object UpdateNotificationSerializer extends Serializer[UpdateNotification] {

  override def toBytes(u: UpdateNotification): Array[Byte] = {

    ByteSerializer(UpdateNotificationCode) ++
      LongSerializer(u.blockHeight) ++
      LongSerializer(u.replayPreventionBlockHeight) ++
      LongSerializer(u.uniqueMessage) ++
      StringSerializer(u.uniqueIdentifier) ++
      StringSerializer(u.url)++
      // Only the raw digest bytes are stored; fromBytes wraps them again in a Digest32.
      ByteArraySerializer(u.checksum.digest)
  }

  override def fromBytes(b: Array[Byte]): UpdateNotification = {

    val (code, height, replayHeight, uniqueMsg, uniqueId, updateUrl, digest) = b.extract(
      ByteDeSerialize,
      LongDeSerialize,
      LongDeSerialize,
      LongDeSerialize,
      StringDeSerialize,
      StringDeSerialize,
      ByteArrayDeSerialize
    )

    require(code == UpdateNotificationCode, s"Expected UpdateNotificationCode ${UpdateNotificationCode}, got ${code}!")

    // The constructor takes replay height before block height, the reverse of their byte order.
    new UpdateNotification(replayHeight, height, uniqueId, updateUrl, new Digest32(digest)) {
      override val uniqueMessage: Long = uniqueMsg
    }

  }

}
