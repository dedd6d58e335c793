/*
 * Converts an AddMessageStore to and from bytes. The layout is the AddMessageStoreCode byte, then
 * the unique message number, the identity and the new store id. fromBytes reads the fields back in
 * that same order.
 */
package sss.openstar.identityledger.serialize

import sss.ancillary.Serialize.{ByteDeSerialize, ByteSerializer, LongDeSerialize, LongSerializer, Serializer, SerializeHelper, StringDeSerialize, StringSerializer}
import sss.openstar.identityledger.{AddMessageStore, AddMessageStoreCode}

object AddMessageStoreSerializer extends Serializer[AddMessageStore] {

  def toBytes(messageStore: AddMessageStore): Array[Byte] = {
    ByteSerializer(AddMessageStoreCode) ++
      LongSerializer(messageStore.uniqueMessage) ++
      StringSerializer(messageStore.identity) ++
      StringSerializer(messageStore.newStoreId).toBytes
  }

  def fromBytes(bytes: Array[Byte]): AddMessageStore = {
    val extracted = SerializeHelper(bytes).extract[Byte, Long, String, String](ByteDeSerialize,
      LongDeSerialize,
      StringDeSerialize,
      StringDeSerialize)

    // The code byte is checked only after all four fields are extracted, so a malformed body fails
    // there first; a wrong code throws IllegalArgumentException.
    require(extracted._1 == AddMessageStoreCode,
      s"Wrong leading byte for AddMessageStore ${bytes.head} instead of $AddMessageStoreCode")

    // The anonymous subclass overrides uniqueMessage so the decoded number replaces the value the
    // constructor would otherwise carry.
    new AddMessageStore(extracted._3, extracted._4) {
      override val uniqueMessage: Long = extracted._2
    }
  }
}
