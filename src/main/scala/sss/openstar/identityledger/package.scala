/*
 * Declares the identity ledger's txs and the attributes an identity can hold. Attributes are
 * serialized by a match over their type to one serializer each. They are read back by matching
 * their leading category byte, and unknown categories fall back to GenericAttribute. Each tx type
 * has its own code byte, checked by its serializer on read. Every tx carries a random
 * uniqueMessage that its serializer writes and restores.
 */
package sss.openstar

import java.security.SecureRandom

import scorex.crypto.signatures.PublicKey
import sss.openstar.account.{NodeIdTag, NodeVerifier}
import sss.openstar.identityledger.serialize._
import sss.openstar.util.HashedSecret

package object identityledger {

  val MaxLenOfIdentity = 50
  val defaultPaywallCategory = "default"

  object IdentityService {
    val defaultTag = "defaultTag"
  }

  case class SignerVerifierDetails(nodeIdTag: NodeIdTag, publicKey: PublicKey)

  case class Paywall(category: String, amount: Option[Long], isDefault: Boolean)

  /**
   * A case class, so AttributeCategory(bytes.head) in toLedgerAttribute matches these vals by
   * value.
   */
  case class AttributeCategory(toByte: Byte)

  /** The categories of the attributes this ledger knows; any other byte is a GenericAttribute's. */
  object SystemAttributeCategory {
    /**
     * A GenericAttribute whose category is one of bytes 1 to 5 is read back by that system type's
     * serializer, not as a GenericAttribute.
     */
    val IdentityRole = AttributeCategory(1)
    val Email = AttributeCategory(2)
    val ProviderAttachmentUrl = AttributeCategory(3)
    val ProviderCharge = AttributeCategory(4)
    val BearerAuthorization = AttributeCategory(5)
  }

  /**
   * Sealed, so every subtype is declared in this file and the matches below can cover them all.
   */
  sealed trait LedgerAttribute

  case class IdentityRoleAttribute(roles: Long) extends LedgerAttribute

  case class EmailAttribute(emailAddr: String) extends LedgerAttribute

  /**
   * value is an Array, so this case class compares it by reference, not by content.
   */
  case class GenericAttribute(category: AttributeCategory, value: Array[Byte]) extends LedgerAttribute

  case class ProviderAttachmentUrlAttribute(baseUrl: String) extends LedgerAttribute

  case class ProviderChargeAttribute(amount: Long) extends LedgerAttribute

  case class BearerAuthorizationAttribute(hashOfSecret: HashedSecret) extends LedgerAttribute

  /**
   * Pairs an attribute with the identity that holds it.
   */
  case class IdentityAttribute(identity: UniqueNodeIdentifier, attribute: LedgerAttribute)

  /** An attribute's bytes lead with its category byte. */
  implicit class IdentityLedgerAttributeToBytes(attr: LedgerAttribute) {
    def toBytes: Array[Byte] = attr match {
      case a: IdentityRoleAttribute => IdentityRoleAttributeSerializer.toBytes(a)
      case a: EmailAttribute => EmailAttributeSerializer.toBytes(a)
      case a: GenericAttribute => GenericAttributeSerializer.toBytes(a)
      case a: ProviderAttachmentUrlAttribute => ProviderAttachmentUrlAttributeSerializer.toBytes(a)
      case a: ProviderChargeAttribute => ProviderChargeAttributeSerializer.toBytes(a)
      case a: BearerAuthorizationAttribute => BearerAuthorizationAttributeSerializer.toBytes(a)
    }
  }

  implicit class IdentityLedgerAttributeFromBytes(bytes: Array[Byte]) {
    /**
     * Example: bytes beginning with 2 go to EmailAttributeSerializer, while a leading 7 gives
     * GenericAttribute(AttributeCategory(7), rest of the bytes). An empty array fails on head.
     */
    def toLedgerAttribute: LedgerAttribute = AttributeCategory(bytes.head) match {
      case SystemAttributeCategory.IdentityRole => IdentityRoleAttributeSerializer.fromBytes(bytes)
      case SystemAttributeCategory.Email => EmailAttributeSerializer.fromBytes(bytes)
      case SystemAttributeCategory.ProviderAttachmentUrl => ProviderAttachmentUrlAttributeSerializer.fromBytes(bytes)
      case SystemAttributeCategory.ProviderCharge => ProviderChargeAttributeSerializer.fromBytes(bytes)
      case SystemAttributeCategory.BearerAuthorization => BearerAuthorizationAttributeSerializer.fromBytes(bytes)
      case _ => GenericAttributeSerializer.fromBytes(bytes)
    }

    /** For the caller that knows which attribute the bytes hold. */
    def toSpecificLedgerAttribute[T <: LedgerAttribute]: T = toLedgerAttribute.asInstanceOf[T]
  }

  /** The leading byte of a tx's bytes names its type. */
  private[identityledger] val ClaimCode: Byte = 1
  /**
   * Claim is 1 and SetPaywall is 16. Each fromBytes requires its own code, so changing a value
   * makes bytes written under the old value unreadable.
   */
  private[identityledger] val Claim0Code: Byte = 2
  private[identityledger] val LinkCode: Byte = 3
  private[identityledger] val UnLinkByKeyCode: Byte = 4
  private[identityledger] val UnLinkCode: Byte = 5
  private[identityledger] val RescueCode: Byte = 6
  private[identityledger] val LinkRescuerCode: Byte = 7
  private[identityledger] val UnLinkRescuerCode: Byte = 8
  private[identityledger] val DeleteCode: Byte = 9
  private[identityledger] val AddMessageStoreCode: Byte = 10
  private[identityledger] val RemoveMessageStoreCode: Byte = 11
  private[identityledger] val SetAttributeCode: Byte = 12
  private[identityledger] val RemoveAttributeCode: Byte = 13
  private[identityledger] val SetOwnedAttributeCode: Byte = 14
  private[identityledger] val RemoveOwnedAttributeCode: Byte = 15
  private[identityledger] val SetPaywallCode: Byte = 16

  /** uniqueMessage tells apart two txs of the same fields; a tx read from bytes overrides it with the one it was sent with. */
  sealed trait IdentityLedgerTx {
    val identity: UniqueNodeIdentifier
    /**
     * Drawn once per instance when it is built. The serializers' anonymous subclasses override it
     * with the value read back.
     */
    val uniqueMessage: Long = SecureRandom.getInstanceStrong.nextLong()
  }

  case class Claim(identity: UniqueNodeIdentifier, pKey: PublicKey) extends IdentityLedgerTx

  case class Claim0(authorizedOwner: UniqueNodeIdentifier,
                    identity: UniqueNodeIdentifier,
                    pKey: PublicKey,
                    roleAttribute: IdentityRoleAttribute) extends IdentityLedgerTx

  case class Link(identity: UniqueNodeIdentifier, pKey: PublicKey, tag: String) extends IdentityLedgerTx

  case class UnLinkByKey(identity: UniqueNodeIdentifier, pKey: PublicKey) extends IdentityLedgerTx

  case class UnLink(identity: UniqueNodeIdentifier, tag: String) extends IdentityLedgerTx

  case class Rescue(rescuer: UniqueNodeIdentifier, identity: UniqueNodeIdentifier, pKey: PublicKey, tag: String)
    extends IdentityLedgerTx

  case class LinkRescuer(identity: UniqueNodeIdentifier, rescuer: UniqueNodeIdentifier) extends IdentityLedgerTx

  case class UnLinkRescuer(identity: UniqueNodeIdentifier, rescuer: UniqueNodeIdentifier) extends IdentityLedgerTx

  case class Delete(identity: UniqueNodeIdentifier) extends IdentityLedgerTx

  case class AddMessageStore(identity: UniqueNodeIdentifier, newStoreId: UniqueNodeIdentifier) extends IdentityLedgerTx

  case class RemoveMessageStore(identity: UniqueNodeIdentifier, storeId: UniqueNodeIdentifier) extends IdentityLedgerTx

  case class SetAttribute(identity: UniqueNodeIdentifier, attr: LedgerAttribute) extends IdentityLedgerTx

  case class RemoveAttribute(identity: UniqueNodeIdentifier, attrId: AttributeCategory) extends IdentityLedgerTx

  case class SetOwnedAttribute(authorizedOwner: UniqueNodeIdentifier,
                               identity: UniqueNodeIdentifier,
                               attr: LedgerAttribute) extends IdentityLedgerTx

  case class RemoveOwnedAttribute(authorizedOwner: UniqueNodeIdentifier,
                                  identity: UniqueNodeIdentifier,
                                  attrId: AttributeCategory) extends IdentityLedgerTx

  case class SetPaywall(identity: UniqueNodeIdentifier, category: String, amount: Option[Long]) extends IdentityLedgerTx

  object Ops {
    implicit class ToVerifier(val details: SignerVerifierDetails) extends AnyVal {
      /**
       * Delegates entirely to the given query's toVerifier.
       */
      def toVerifier(query: IdentityServiceQuery): NodeVerifier = query.toVerifier(details)
    }
  }
}
