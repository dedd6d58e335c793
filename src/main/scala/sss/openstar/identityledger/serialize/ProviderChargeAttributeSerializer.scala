/*
 * Encodes a provider charge as the ProviderCharge category byte followed by the amount as a Long,
 * and decodes by checking that byte and reading the Long.
 */
package sss.openstar.identityledger.serialize

import sss.ancillary.Serialize._
import sss.openstar.identityledger.{ProviderChargeAttribute, SystemAttributeCategory}

object ProviderChargeAttributeSerializer
    extends Serializer[ProviderChargeAttribute] {

  override def toBytes(t: ProviderChargeAttribute): Array[Byte] = {
    val b: ByteSerializer = SystemAttributeCategory.ProviderCharge.toByte
    b ++ t.amount.toBytes
  }

  override def fromBytes(b: Array[Byte]): ProviderChargeAttribute = {
    // Unlike the other serializers, assert gives AssertionError on a wrong tag.
    assert(b.head == SystemAttributeCategory.ProviderCharge.toByte)

    ProviderChargeAttribute(
      SerializeHelper(b.tail).extract[Long]
    )

  }
}
