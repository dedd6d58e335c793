/*
 * Provides one generic serializer for identity txs that carry a single extra field, and six
 * objects built from it: Claim, UnLinkByKey, UnLink, LinkRescuer, UnLinkRescuer and
 * RemoveMessageStore. Each object supplies its code byte, a way to write the field, a reader for
 * it and a maker. The maker returns an anonymous subclass holding the decoded uniqueMessage.
 */
package sss.openstar.identityledger.serialize

import scorex.crypto.signatures.PublicKey
import sss.ancillary.Serialize._
import sss.openstar.identityledger._

/**
 * Serializes a tx of an identity and one more field: code, uniqueMessage, identity, then the field.
 * `make` builds the tx from the identity, the field and the uniqueMessage read back.
 */
class IdentityAndFieldSerializer[T <: IdentityLedgerTx, F](code: Byte,
                                                          field: T => ToBytes,
                                                          fieldDeSerialize: DeSerializeTarget[F])
                                                         (make: (String, F, Long) => T) extends Serializer[T] {

  /**
   * The write order must match the extract in fromBytes; changing one side alone breaks decoding
   * for all six tx types.
   */
  override def toBytes(t: T): Array[Byte] = code ++ t.uniqueMessage ++ t.identity ++ field(t).toBytes

  override def fromBytes(bytes: Array[Byte]): T = {
    val (leadingByte, unique, identity, value) =
      bytes.extract(ByteDeSerialize, LongDeSerialize, StringDeSerialize, fieldDeSerialize)

    // The code is checked only after the whole extract. Bytes of another type may therefore fail
    // inside extract before this message is reached.
    require(leadingByte == code, s"Wrong leading byte ${bytes.head} instead of $code")

    // The result carries the uniqueMessage that was read, not a fresh random one, so it keeps the
    // sender's value.
    make(identity, value, unique)
  }
}

/**
 * The public key goes out as a byte array and comes back wrapped in PublicKey.
 */
object ClaimSerializer extends IdentityAndFieldSerializer[Claim, PublicKey](
  ClaimCode, t => ByteArraySerializer(t.pKey), ByteArrayDeSerialize(PublicKey(_)))(
  (identity, pKey, unique) => new Claim(identity, pKey) { override val uniqueMessage: Long = unique })

object UnLinkByKeySerializer extends IdentityAndFieldSerializer[UnLinkByKey, PublicKey](
  UnLinkByKeyCode, t => ByteArraySerializer(t.pKey), ByteArrayDeSerialize(PublicKey(_)))(
  (identity, pKey, unique) => new UnLinkByKey(identity, pKey) { override val uniqueMessage: Long = unique })

/**
 * The tag uses the same string encoding as the identity, so both are read with StringDeSerialize.
 */
object UnLinkSerializer extends IdentityAndFieldSerializer[UnLink, String](
  UnLinkCode, _.tag, StringDeSerialize)(
  (identity, tag, unique) => new UnLink(identity, tag) { override val uniqueMessage: Long = unique })

object LinkRescuerSerializer extends IdentityAndFieldSerializer[LinkRescuer, String](
  LinkRescuerCode, _.rescuer, StringDeSerialize)(
  (identity, rescuer, unique) => new LinkRescuer(identity, rescuer) { override val uniqueMessage: Long = unique })

object UnLinkRescuerSerializer extends IdentityAndFieldSerializer[UnLinkRescuer, String](
  UnLinkRescuerCode, _.rescuer, StringDeSerialize)(
  (identity, rescuer, unique) => new UnLinkRescuer(identity, rescuer) { override val uniqueMessage: Long = unique })

object RemoveMessageStoreSerializer extends IdentityAndFieldSerializer[RemoveMessageStore, String](
  RemoveMessageStoreCode, _.storeId, StringDeSerialize)(
  (identity, storeId, unique) => new RemoveMessageStore(identity, storeId) { override val uniqueMessage: Long = unique })
