/*
 * Gives every ledger its shared types: ids, items, signed entries and apply results. A signed
 * entry's bytes are its tx bytes followed by nested signature sequences. A result is Either an
 * error or a TxApplied, and LedgerOps turns a failed Try into the error side.
 */
package sss.openstar

import java.util.Arrays

import sss.ancillary.Serialize._
import sss.db.FutureTx
import sss.openstar.hash.SecureCryptographicHash

import scala.util.{Failure, Success, Try}

package object ledger {

  type TxId = Array[Byte]
  type LedgerResult = Either[LedgerTxApplyError, TxApplied]
  type LedgerResultFTx = FutureTx[LedgerResult]

  val LedgerErrorCodeGenericException = "GenericException"

  case class LedgerId(id: Byte)

  object LedgerId {
    /**
     * Lets a Byte stand wherever a LedgerId is expected.
     */
    implicit def fromByte(id: Byte): LedgerId = LedgerId(id)
  }

  case class LedgerItem(ledgerId: LedgerId, txId: TxId, txEntryBytes: Array[Byte])

  case class TxSig(sigs: Seq[Seq[Array[Byte]]]) {
    /**
     * Appends after the existing groups, so group i stays at index i, the position UtxoLedgerImpl
     * pairs with input i.
     */
    def withSig(sig: Seq[Array[Byte]]): TxSig = TxSig(sigs :+ sig)
  }

  /** The signers sign `txId`, the hash of `txEntryBytes`. */
  case class SignedTxEntry(txEntryBytes: Array[Byte], signatures: TxSig) {
    /**
     * Signatures are left out of the hash, so adding a signature keeps the same id.
     */
    lazy val txId: TxId = SecureCryptographicHash.hash(txEntryBytes)

    def toBytes: Array[Byte] =
      ByteArraySerializer(txEntryBytes) ++
        SequenceSerializer(signatures.sigs.map(sig => SequenceSerializer(sig.map(ByteArraySerializer))))
  }

  implicit class ToTxEntryWithSignatures(bytes: Array[Byte]) {
    def toSignedTxEntry: SignedTxEntry = {
      // The outer sequence holds one element per signature group; each is an inner sequence of
      // byte arrays.
      val (txEntryBytes, sigs) = bytes.extract(
        ByteArrayDeSerialize,
        SequenceDeSerialize(_.extract(SequenceDeSerialize(_.extract(ByteArrayDeSerialize)))))
      SignedTxEntry(txEntryBytes, TxSig(sigs))
    }
  }

  trait TxApplied {
    val txId: TxId
    val ledgerId: LedgerId
    /**
     * Compares contents, since == on Array[Byte] compares references.
     */
    def isTxIdSame(otherTxId: TxId): Boolean = Arrays.equals(txId, otherTxId)
  }

  /**
   * ledgerId sits in a second parameter list, so equality and pattern matching ignore it; it comes
   * from the implicit in scope where the value is built.
   */
  case class TxNotApplied(txId: TxId)(implicit val ledgerId: LedgerId) extends TxApplied

  case class TxSeqApplied(txId: TxId, results: Seq[TxApplied])(implicit val ledgerId: LedgerId) extends TxApplied {
    def withTxResult(result: TxApplied): TxSeqApplied = TxSeqApplied(txId, results :+ result)
  }

  case class LedgerTxApplyError(code: String, msg: String, ledgerId: LedgerId) extends Exception(msg)

  object LedgerTxApplyError {
    /**
     * DummyImplicit gives this overload an erased signature different from the case class's own
     * apply(code, msg, ledgerId), so both can coexist.
     */
    def apply(code: String, msg: String)(implicit ledgerId: LedgerId, d: DummyImplicit): LedgerTxApplyError =
      LedgerTxApplyError(code, msg, ledgerId)
  }

  object LedgerOps {

    implicit class TryLedgerResultToTryApplied(val result: Try[LedgerResult]) extends AnyVal {
      /** A failed run becomes a Left; any error other than a LedgerTxApplyError gets the generic code. */
      def unwrap(implicit ledgerId: LedgerId): LedgerResult = result match {
        case Success(ledgerResult) => ledgerResult
        case Failure(e: LedgerTxApplyError) => Left(e)
        // Example: Failure(new RuntimeException("x")) becomes a Left with code GenericException,
        // msg "x" and the implicit ledgerId. An exception with no message gives a null msg.
        case Failure(e) => Left(LedgerTxApplyError(LedgerErrorCodeGenericException, e.getMessage, ledgerId))
      }
    }
  }
}
