/*
 * Models a tx as inputs that name earlier outputs by tx id and index, and outputs that lock an
 * amount to an identity under a tag. A tx's bytes are its inputs' sequence followed by its
 * outputs' sequence, and its id is the SHA-256 of those bytes. TxTo and TxFromBytes are inverses
 * over this layout. Decumbrances travel as their position in a fixed list.
 * SingleIdentityEnc.decumber decides whether an input may spend the output it names.
 */
package sss.openstar

import scorex.crypto.signatures.Signature
import sss.ancillary.Serialize._
import sss.db.FutureTx
import sss.openstar.balanceledger.CoinbaseBalanceLedger.CoinbaseBalanceLedgerContext
import sss.openstar.contract.{Decumbrance, LedgerContext, NullDecumbrance}
import sss.openstar.hash.SecureCryptographicHash
import sss.openstar.ledger._

/**
  * The UTXO model of a balance ledger: a tx spends stored outputs and makes new ones.
  */
package object balanceledger {

  /** Locks an output to an identity's account under a tag. */
  case class SingleIdentityEnc(identity: UniqueNodeIdentifier, tag: String) {

    /**
     * Identity first, then tag; fromBytes reads them back in the same order.
     */
    def toBytes: Array[Byte] = StringSerializer(identity) ++ StringSerializer(tag)

    /** Unlocked by a SingleIdentityDec input whose one signature is that account's signature of the txId. */
    def decumber(txId: TxId, sig: Seq[Array[Byte]], context: LedgerContext, decumbrance: Decumbrance): FutureTx[Boolean] =
      (context, decumbrance, sig) match {
        // Only a coinbase context, a SingleIdentityDec and exactly one signature can unlock; any
        // other context, decumbrance or signature count gives false.
        case (CoinbaseBalanceLedgerContext(_, accountOpt, _), SingleIdentityDec, Seq(signature)) =>
          // A missing account gives false, not a failure. The signature is checked against the raw
          // txId bytes.
          accountOpt(identity, tag) map (_.exists(_.verifier.verify(txId, Signature @@ signature)))
        case _ => FutureTx.unit(false)
      }
  }

  object SingleIdentityEnc {
    def fromBytes(bytes: Array[Byte]): SingleIdentityEnc = {
      val (identity, tag) = bytes.extract(StringDeSerialize, StringDeSerialize)
      SingleIdentityEnc(identity, tag)
    }
  }

  case object SingleIdentityDec extends Decumbrance

  /** A decumbrance is written as its index here. */
  private val decumbrances = Seq(NullDecumbrance(), SingleIdentityDec)

  /**
   * Names an output by the id of the tx that made it and its position in that tx's outs.
   */
  case class TxIndex(txId: TxId, index: Int)

  case class TxInput(txIndex: TxIndex, amount: Long, decumbrance: Decumbrance)

  case class TxOutput(amount: Long, encumbrance: SingleIdentityEnc)

  trait Tx {
    val ins: Seq[TxInput]
    val outs: Seq[TxOutput]
    /**
     * Lazy, so the hash is computed once on first use. Since it hashes TxTo's bytes, any change to
     * that layout changes every txId.
     */
    lazy val txId: TxId = SecureCryptographicHash.hash(TxTo(this).toBytes)
  }

  case class StandardTx(ins: Seq[TxInput], outs: Seq[TxOutput]) extends Tx

  implicit class TxTo(tx: Tx) {
    def toBytes: Array[Byte] =
      // Each input is written as its txId bytes, its index widened to a Long, its amount and its
      // decumbrance byte. Each output is written as its amount, then its encumbrance bytes as one
      // byte array.
      SequenceSerializer(tx.ins map (in => ByteArraySerializer(in.txIndex.txId) ++ LongSerializer(in.txIndex.index) ++
        LongSerializer(in.amount) ++ ByteSerializer(decumbrances.indexOf(in.decumbrance).toByte))) ++
        SequenceSerializer(tx.outs map (out => LongSerializer(out.amount) ++ ByteArraySerializer(out.encumbrance.toBytes)))
  }

  implicit class TxFromBytes(bytes: Array[Byte]) {
    def toTx: Tx = {
      // Reads in the exact order toBytes writes. The Long index is narrowed back to Int, and the
      // decumbrance byte is looked up by position in decumbrances.
      val (ins, outs) = bytes.extract(
        SequenceDeSerialize(_.extract(ByteArrayDeSerialize, LongDeSerialize, LongDeSerialize, ByteDeSerialize)),
        SequenceDeSerialize(_.extract(LongDeSerialize, ByteArrayDeSerialize)))
      StandardTx(
        ins map { case (txId, index, amount, decumbrance) => TxInput(TxIndex(txId, index.toInt), amount, decumbrances(decumbrance)) },
        outs map { case (amount, encumbrance) => TxOutput(amount, SingleIdentityEnc.fromBytes(encumbrance)) })
    }
  }

  trait UtxoEvent

  /** An output a tx stored or spent. */
  case class UtxoChange(txIndex: TxIndex, out: TxOutput) extends UtxoEvent

  /**
   * In UtxoLedgerImpl, ins holds the spent outputs and outs the newly stored ones.
   */
  case class UtxoChanges(ledgerId: LedgerId,
                         txId: TxId,
                         height: Long,
                         ins: Seq[UtxoEvent],
                         outs: Seq[UtxoEvent]) extends TxApplied
}
