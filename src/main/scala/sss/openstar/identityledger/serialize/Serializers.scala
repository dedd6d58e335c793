/*
 * Gathers one implicit Serializer for each identity ledger message and attribute type, each
 * pointing at its own serializer object. Code that turns these types into bytes, or back, can then
 * find them through implicit lookup. Callers either mix in the trait or import the companion
 * object's members to bring every instance into scope at once.
 */
package sss.openstar.identityledger.serialize
import sss.ancillary.Serialize._
import sss.openstar.identityledger._

trait Serializers {

  /**
   * Each val declares its type explicitly as Serializer of the ledger type, so implicit search for
   * that type finds it.
   */
  implicit val IdentityRoleAttributeS: Serializer[IdentityRoleAttribute] = IdentityRoleAttributeSerializer
  implicit val ProviderAttachmentUrlAttributeS: Serializer[ProviderAttachmentUrlAttribute] = ProviderAttachmentUrlAttributeSerializer
  implicit val ProviderChargeAttributeS: Serializer[ProviderChargeAttribute] = ProviderChargeAttributeSerializer
  implicit val BearerAuthorizationAttributeS: Serializer[BearerAuthorizationAttribute] = BearerAuthorizationAttributeSerializer
  implicit val EmailAttributeS: Serializer[EmailAttribute] = EmailAttributeSerializer
  implicit val SetAttributeS: Serializer[SetAttribute] = SetAttributeSerializer
  implicit val RemoveAttributeS: Serializer[RemoveAttribute] = RemoveAttributeSerializer
  implicit val RemoveMessageStoreS: Serializer[RemoveMessageStore] = RemoveMessageStoreSerializer
  implicit val AddMessageStoreS: Serializer[AddMessageStore] = AddMessageStoreSerializer
  implicit val SetPaywallS: Serializer[SetPaywall] = SetPaywallSerializer
  implicit val ClaimS0: Serializer[Claim0] = Claim0Serializer
  implicit val ClaimS: Serializer[Claim] = ClaimSerializer
  implicit val LinkS: Serializer[Link] = LinkSerializer
  implicit val RescueS: Serializer[Rescue] = RescueSerializer
  implicit val LinkRescuerS: Serializer[LinkRescuer] = LinkRescuerSerializer
  implicit val UnLinkRescuerS: Serializer[UnLinkRescuer] = UnLinkRescuerSerializer
  implicit val UnLinkByKeyS: Serializer[UnLinkByKey] = UnLinkByKeySerializer
  implicit val UnLinkS: Serializer[UnLink] = UnLinkSerializer
  implicit val SetOwnedAttributeS: Serializer[SetOwnedAttribute] = SetOwnedAttributeSerializer
  implicit val RemoveOwnedAttributeS: Serializer[RemoveOwnedAttribute] = RemoveOwnedAttributeSerializer
  implicit val DeleteS: Serializer[Delete] = DeleteSerializer
  implicit val GenericAttributeS: Serializer[GenericAttribute] = GenericAttributeSerializer

}

/**
 * Lets callers import Serializers._ instead of mixing in the trait.
 */
object Serializers extends Serializers
