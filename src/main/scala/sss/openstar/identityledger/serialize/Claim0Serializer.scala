/*
 * Encodes a Claim0 as its code byte, unique message number, authorized owner, identity, the role
 * attribute's own serialized bytes and the raw public key. Decoding walks the same order and turns
 * the attribute bytes back into an IdentityRoleAttribute.
 */
package sss.openstar.identityledger.serialize

import scorex.crypto.signatures.PublicKey
import sss.ancillary.Serialize._
import sss.openstar.identityledger.{Claim0, Claim0Code, IdentityLedgerAttributeFromBytes, IdentityLedgerAttributeToBytes, IdentityRoleAttribute}

object Claim0Serializer  extends Serializer[Claim0] {

  def toBytes(claim: Claim0): Array[Byte] =
    (
      ByteSerializer(Claim0Code) ++
        LongSerializer(claim.uniqueMessage) ++
        StringSerializer(claim.authorizedOwner) ++
        StringSerializer(claim.identity) ++
        ByteArraySerializer(claim.roleAttribute.toBytes) ++
        ByteArraySerializer(claim.pKey)
      ).toBytes

  def fromBytes(bytes: Array[Byte]): Claim0 = {

    val (claimCode, unique, authorizedOwner, identity, attr, pKey) =
      SerializeHelper(bytes).extract[Byte, Long, String, String, IdentityRoleAttribute, Array[Byte]](
        ByteDeSerialize,
        LongDeSerialize,
        StringDeSerialize,
        StringDeSerialize,
        ByteArrayDeSerialize (IdentityLedgerAttributeFromBytes(_).toSpecificLedgerAttribute[IdentityRoleAttribute]),
        ByteArrayDeSerialize
      )

    // This check runs after extraction, so a wrong leading byte is reported only when the rest of
    // the bytes decoded.
    require(claimCode == Claim0Code, s"Wrong leading byte for Claim ${bytes.head} instead of $Claim0Code")

    // The raw key bytes are wrapped as a PublicKey, and the anonymous subclass keeps the decoded
    // unique message number instead of a freshly assigned one.
    new Claim0(authorizedOwner, identity, PublicKey(pKey), attr) {
      override val uniqueMessage: Long = unique
    }

  }
}
