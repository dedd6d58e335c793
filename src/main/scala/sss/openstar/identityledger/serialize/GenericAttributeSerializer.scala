package sss.openstar.identityledger.serialize

import sss.ancillary.Serialize.Serializer
import sss.openstar.identityledger.{AttributeCategory, GenericAttribute}

/** The category byte, then the value's bytes as they are. */
object GenericAttributeSerializer extends Serializer[GenericAttribute] {

  override def toBytes(t: GenericAttribute): Array[Byte] = t.category.toByte +: t.value

  override def fromBytes(b: Array[Byte]): GenericAttribute = GenericAttribute(AttributeCategory(b.head), b.tail)
}
