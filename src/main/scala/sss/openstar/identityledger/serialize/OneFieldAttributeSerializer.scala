/*
 * Provides a generic serializer for attributes with one field, and its role and email instances.
 * The category byte comes first and the field follows; decoding checks the byte and then reads the
 * field.
 */
package sss.openstar.identityledger.serialize

import sss.ancillary.Serialize._
import sss.openstar.identityledger._

/** Serializes an attribute of one field: its category byte, then the field. */
class OneFieldAttributeSerializer[A <: LedgerAttribute, F](category: AttributeCategory,
                                                          field: A => ToBytes,
                                                          make: F => A)
                                                         (implicit fieldDeSerialize: DeSerializeTarget[F])
  extends Serializer[A] {

  override def toBytes(t: A): Array[Byte] = category.toByte ++ field(t).toBytes

  override def fromBytes(b: Array[Byte]): A = {
    // A wrong category byte fails with an IllegalArgumentException, and an empty array fails on
    // head.
    require(b.head == category.toByte)
    // The field reader is the implicit DeSerializeTarget[F] resolved where each object is
    // declared.
    make(b.tail.extract[F])
  }
}

/**
 * Example: roles are written as category byte 1 followed by the Long.
 */
object IdentityRoleAttributeSerializer extends OneFieldAttributeSerializer[IdentityRoleAttribute, Long](
  SystemAttributeCategory.IdentityRole, _.roles, IdentityRoleAttribute)

object EmailAttributeSerializer extends OneFieldAttributeSerializer[EmailAttribute, String](
  SystemAttributeCategory.Email, _.emailAddr, EmailAttribute)
