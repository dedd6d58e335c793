/*
 * Converts the four identity-ledger attribute messages (set, remove, and their owned variants) to
 * and from byte arrays. Each layout starts with a message-code byte, then the uniqueMessage long,
 * then the authorizedOwner and/or identity strings, then the attribute or its category. Each
 * fromBytes reads the fields back in exactly that order and rejects a leading code that does not
 * match.
 */
package sss.openstar.identityledger.serialize

import sss.ancillary.Serialize.{ByteArrayDeSerialize, ByteArraySerializer, ByteDeSerialize, ByteSerializer, LongDeSerialize, LongSerializer, Serializer, StringDeSerialize, StringSerializer, SerializeHelper}
import sss.openstar.identityledger._

object SetAttributeSerializer extends Serializer[SetAttribute] {
  def toBytes(setAttribute: SetAttribute): Array[Byte] = {
    // Field order must match the extract order in fromBytes. The encoded attribute is wrapped by
    // ByteArraySerializer so it reads back as one byte-array field, which is then passed to
    // IdentityLedgerAttributeFromBytes.
    SetAttributeCode ++
      setAttribute.uniqueMessage ++
      setAttribute.identity ++
      new ByteArraySerializer(IdentityLedgerAttributeToBytes(setAttribute.attr).toBytes).toBytes
  }
  def fromBytes(bytes: Array[Byte]): SetAttribute = {
    val (code, unique, identity, attr) =
      SerializeHelper(bytes).extract[Byte, Long, String, LedgerAttribute](ByteDeSerialize, LongDeSerialize, StringDeSerialize, ByteArrayDeSerialize(IdentityLedgerAttributeFromBytes(_).toLedgerAttribute))

    // The code is checked only after all fields are extracted, so a malformed body can fail inside
    // extract first. A wrong code raises IllegalArgumentException; bytes.head is the same byte as
    // code.
    require(
      code == SetAttributeCode,
      s"Wrong leading byte for SetAttribute ${bytes.head} instead of $SetAttributeCode"
    )

    // The anonymous subclass overrides uniqueMessage so the decoded value is kept instead of
    // whatever the constructor would set.
    new SetAttribute(identity, attr) {
      override val uniqueMessage: Long = unique
    }
  }
}

object RemoveAttributeSerializer extends Serializer[RemoveAttribute] {

  override def toBytes(t: RemoveAttribute): Array[Byte] = {
    // Only the attribute category is stored, as a single byte, not a full attribute. fromBytes
    // rebuilds it through AttributeCategory(attrId).
    RemoveAttributeCode ++
      t.uniqueMessage ++
      t.identity ++
      t.attrId.toByte.toBytes
  }

  override def fromBytes(bytes: Array[Byte]): RemoveAttribute = {

    val (code, unique, identity, attrId) =
      SerializeHelper(bytes).extract[Byte, Long, String, Byte](ByteDeSerialize, LongDeSerialize, StringDeSerialize, ByteDeSerialize)

    require(
      code == RemoveAttributeCode,
      s"Wrong leading byte for RemoveAttribute ${bytes.head} instead of $RemoveAttributeCode"
    )

    new RemoveAttribute(identity, AttributeCategory(attrId)) {
      override val uniqueMessage = unique
    }

  }

}

object SetOwnedAttributeSerializer extends Serializer[SetOwnedAttribute] {

  def toBytes(setOwnedAttribute: SetOwnedAttribute): Array[Byte] = {
    // authorizedOwner is written before identity. Since both decode as String, changing the order
    // on only one side would silently swap them.
    SetOwnedAttributeCode ++
      setOwnedAttribute.uniqueMessage ++
      setOwnedAttribute.authorizedOwner ++
      setOwnedAttribute.identity ++
      new ByteArraySerializer(IdentityLedgerAttributeToBytes(setOwnedAttribute.attr).toBytes).toBytes
  }

  def fromBytes(bytes: Array[Byte]): SetOwnedAttribute = {
    val (code, unique, authorizedOwner, identity, attr) =
      SerializeHelper(bytes).extract[Byte, Long, String, String, LedgerAttribute](
        ByteDeSerialize,
        LongDeSerialize,
        StringDeSerialize,
        StringDeSerialize,
        ByteArrayDeSerialize(IdentityLedgerAttributeFromBytes(_).toLedgerAttribute)
      )

    require(
      code == SetOwnedAttributeCode,
      s"Wrong leading byte for SetOwnedAttribute ${bytes.head} instead of $SetOwnedAttributeCode"
    )

    new SetOwnedAttribute(authorizedOwner, identity, attr) {
      override val uniqueMessage: Long = unique
    }
  }
}

object RemoveOwnedAttributeSerializer extends Serializer[RemoveOwnedAttribute] {

  override def toBytes(t: RemoveOwnedAttribute): Array[Byte] = {
    RemoveOwnedAttributeCode ++
      t.uniqueMessage ++
      t.authorizedOwner ++
      t.identity ++
      t.attrId.toByte.toBytes
  }

  override def fromBytes(bytes: Array[Byte]): RemoveOwnedAttribute = {

    val (code, unique, authorizedOwner, identity, attrId) =
      SerializeHelper(bytes).extract[Byte, Long, String, String, Byte](ByteDeSerialize, LongDeSerialize, StringDeSerialize, StringDeSerialize, ByteDeSerialize)

    require(
      code == RemoveOwnedAttributeCode,
      s"Wrong leading byte for RemoveOwnedAttribute ${bytes.head} instead of $RemoveOwnedAttributeCode"
    )

    // As with RemoveAttribute, only the category byte travels, and uniqueMessage is restored by
    // override.
    new RemoveOwnedAttribute(authorizedOwner, identity, AttributeCategory(attrId)) {
      override val uniqueMessage = unique
    }

  }

}
