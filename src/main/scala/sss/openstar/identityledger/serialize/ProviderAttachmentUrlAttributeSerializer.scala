/*
 * Encodes a provider attachment URL as the ProviderAttachmentUrl category byte followed by the
 * baseUrl string, and decodes by checking that byte and extracting the string.
 */
package sss.openstar.identityledger.serialize

import sss.ancillary.Serialize.{ByteSerializer, Serializer, StringDeSerialize, StringSerializer, SerializeHelper}
import sss.openstar.identityledger.{ProviderAttachmentUrlAttribute, SystemAttributeCategory}

object ProviderAttachmentUrlAttributeSerializer
    extends Serializer[ProviderAttachmentUrlAttribute] {

  override def toBytes(t: ProviderAttachmentUrlAttribute): Array[Byte] = {
    val b: ByteSerializer = SystemAttributeCategory.ProviderAttachmentUrl.toByte
    b ++ t.baseUrl.toBytes
  }

  override def fromBytes(b: Array[Byte]): ProviderAttachmentUrlAttribute = {
    // An empty array fails at b.head before this check.
    require(b.head == SystemAttributeCategory.ProviderAttachmentUrl.toByte)

    ProviderAttachmentUrlAttribute (
      SerializeHelper(b.tail).extract[String]
      
    )

  }
}
