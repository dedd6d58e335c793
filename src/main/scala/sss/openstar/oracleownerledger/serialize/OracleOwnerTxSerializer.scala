/*
 * Turns an OracleClaim into bytes and back, in this order: a claim-code byte, the ledger id byte,
 * the unique message as a long, the instigating owner string, then the other owners as a sequence
 * of strings. Decoding reads the fields in that same order and rejects input whose leading byte is
 * not the claim code.
 */
package sss.openstar.oracleownerledger.serialize

import sss.ancillary.Serialize.{ByteDeSerialize, ByteSerializer, LongDeSerialize, LongSerializer, SequenceDeSerialize, SequenceSerializer, Serializer, StringDeSerialize, StringSerializer, _}
import sss.openstar.ledger.LedgerId
import sss.openstar.oracleownerledger.{OracleClaim, OracleClaimCode}

object OracleOwnerTxSerializer  {

  object OracleClaimSerializer extends Serializer[OracleClaim] {
    override def toBytes(t: OracleClaim): Array[Byte] = {

      ByteSerializer(OracleClaimCode) ++
        ByteSerializer(t.ledgerId.id) ++
        LongSerializer(t.uniqueMessage)  ++
        StringSerializer(t.instigatingOwner)  ++
        SequenceSerializer(t.otherOwners map StringSerializer)
      }.toBytes

    override def fromBytes(bytes: Array[Byte]): OracleClaim = {
      val (code, ledIdByte, unique, instigating, othersSeq) = bytes.extract(
        ByteDeSerialize,
        ByteDeSerialize,
        LongDeSerialize,
        StringDeSerialize,
        SequenceDeSerialize(_.extract(StringDeSerialize))
      )

      // require throws IllegalArgumentException when the first byte is not the claim code, so
      // bytes of another kind are never turned into a claim, even if the later fields happen to
      // parse.
      require(code == OracleClaimCode, s"Bad deser code for OracleClaim $code")

      // Restore the serialized unique message rather than generating a new one
      new OracleClaim(new LedgerId(ledIdByte), instigating, othersSeq) {
        override val uniqueMessage: Long = unique
      }
    }
  }

}
