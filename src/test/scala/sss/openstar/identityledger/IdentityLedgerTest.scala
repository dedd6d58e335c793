/*
 * Checks the rules of DefaultIdentifier, that every identity ledger tx comes back unchanged from
 * its bytes, and that every attribute comes back as the same class with the same bytes. Bytes are
 * compared rather than values, because several of these types hold arrays.
 */
package sss.openstar.identityledger

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scorex.crypto.signatures.PublicKey
import sss.ancillary.Serialize._
import sss.openstar.common.result.ErrorMessage
import sss.openstar.identityledger.serialize.Serializers._
import sss.openstar.identityledger.serialize.UnLinkSerializer
import sss.openstar.util.HashedSecret

class IdentityLedgerTest {

  @Test
  def identifierRefusesWithEveryReason(): Unit = {
    // Lower case letters, digits and underscores pass. "bob!" fails, and unsafe throws on upper
    // case.
    val identifier = new DefaultIdentifier
    assertEquals(Right("alice_1"), identifier.toIdentifier("alice_1"))
    assertTrue(identifier.isValidIdentifier("bob"))
    assertFalse(identifier.isValidIdentifier("bob!"))
    assertThrows(classOf[IllegalArgumentException], () => identifier.unsafe("Bob"))

    // One name that is both upper case and one over the length limit gets a single refusal naming
    // both reasons.
    identifier.toIdentifier("B" * (MaxLenOfIdentity + 1)) match {
      case Left(ErrorMessage(code, msg, _)) =>
        assertEquals(Identifier.ErrorMessageCode, code)
        assertTrue(msg.contains("lower case") && msg.contains(s"shorter than $MaxLenOfIdentity"), msg)
      case other => fail(s"Expected a refusal, got $other")
    }
  }

  /**
   * Serializes, reads back and serializes again. The two byte arrays and uniqueMessage must match,
   * since txs holding keys are arrays inside and would not compare equal with ==.
   */
  private def survivesItsBytes[T <: IdentityLedgerTx](tx: T)(implicit serializer: Serializer[T]): Unit = {
    val back = tx.serialize.deserialize[T]
    assertArrayEquals(tx.serialize, back.serialize, tx.toString)
    assertEquals(tx.uniqueMessage, back.uniqueMessage)
  }

  @Test
  def everyTxSurvivesItsBytes(): Unit = {
    // A three-byte key is enough here, as serialization round-trips it unchanged.
    val key = PublicKey(Array[Byte](1, 2, 3))
    val attr = EmailAttribute("alice@example.org")
    survivesItsBytes(Claim("alice", key))
    survivesItsBytes(Claim0("owner", "alice", key, IdentityRoleAttribute(6)))
    survivesItsBytes(Link("alice", key, "phone"))
    survivesItsBytes(UnLinkByKey("alice", key))
    survivesItsBytes(UnLink("alice", "phone"))
    survivesItsBytes(Rescue("bob", "alice", key, "phone"))
    survivesItsBytes(LinkRescuer("alice", "bob"))
    survivesItsBytes(UnLinkRescuer("alice", "bob"))
    survivesItsBytes(Delete("alice"))
    survivesItsBytes(AddMessageStore("alice", "store"))
    survivesItsBytes(RemoveMessageStore("alice", "store"))
    survivesItsBytes(SetAttribute("alice", attr))
    survivesItsBytes(RemoveAttribute("alice", SystemAttributeCategory.Email))
    survivesItsBytes(SetOwnedAttribute("owner", "alice", attr))
    survivesItsBytes(RemoveOwnedAttribute("owner", "alice", SystemAttributeCategory.Email))
    survivesItsBytes(SetPaywall("alice", "mail", Some(5)))

    // UnLinkSerializer refuses the bytes of a different tx type with an IllegalArgumentException,
    // rather than misreading them.
    assertThrows(classOf[IllegalArgumentException], () => UnLinkSerializer.fromBytes(LinkRescuer("alice", "bob").serialize))
  }

  @Test
  def attributesSurviveTheirBytes(): Unit = Seq(
    IdentityRoleAttribute(6),
    EmailAttribute("alice@example.org"),
    GenericAttribute(AttributeCategory(100), Array[Byte](1, 2)),
    ProviderAttachmentUrlAttribute("https://example.org/files"),
    ProviderChargeAttribute(7),
    BearerAuthorizationAttribute(HashedSecret(Array[Byte](4, 5)))
  ) foreach { attr =>
    // Goes through the generic to-bytes and from-bytes wrappers. Class and re-serialized bytes are
    // compared, since GenericAttribute and BearerAuthorizationAttribute hold arrays.
    val bytes = IdentityLedgerAttributeToBytes(attr).toBytes
    val back = IdentityLedgerAttributeFromBytes(bytes).toLedgerAttribute
    assertEquals(attr.getClass, back.getClass)
    assertArrayEquals(bytes, IdentityLedgerAttributeToBytes(back).toBytes)
  }
}
