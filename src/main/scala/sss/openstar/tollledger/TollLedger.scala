/*
 * Applies the ledger's toll and coinbase rules to ledger items and builds its own signed toll
 * transactions. applyFTx sorts each item into one of three cases. An item from another ledger pays
 * a toll from its signer. An item for this ledger at transaction index 1 is a coinbase that
 * credits recipients. Any other item for this ledger is a signed transfer that pays the toll and
 * then moves funds. The companion object defines the transaction types, their byte encoding (a
 * leading type code) and the signing helpers that produce the signature triple the ledger reads
 * back.
 */
package sss.openstar.tollledger

import java.security.SecureRandom

import scorex.crypto.signatures.Signature
import sss.ancillary.Logging
import sss.db.{Db, FutureTx}
import sss.openstar.account.NodeIdentity
import sss.openstar.common.block._
import sss.openstar.hash.SecureCryptographicHash
import sss.openstar.identityledger.IdentityServiceQuery
import sss.openstar.identityledger.Ops.ToVerifier
import sss.openstar.tollledger.TollService.TollServiceResult
import sss.openstar.ledger.{LedgerId, _}
import sss.openstar.tollledger.TollLedger.Ops.{TollLedgerFromBytes, TollLedgerTxToBytes}
import sss.openstar.tollledger.TollLedger._
import sss.openstar.tollledger.serialize.Serializers
import sss.openstar.UniqueNodeIdentifier

import scala.util.{Failure, Success}
import sss.ancillary.Serialize._
import sss.db.ops.DbOps._
import sss.openstar.account.Ops._
import sss.openstar.ledger.LedgerOps.TryLedgerResultToTryApplied

class TollLedger(tollService: TollService,
                 identityServiceQuery: IdentityServiceQuery,
                 quorumCandidates: () => Set[UniqueNodeIdentifier],
                 tollAmount: Long,
                 blockRewardPerQuorumMember:Long,
                 override val ledgerId: LedgerId)(implicit db: Db)
    extends sss.openstar.ledger.TollLedger with Logging {

  /**
   * Made implicit so the TxApplied case classes below pick up this ledger's id when built.
   */
  implicit val ledgerIdImpl: LedgerId = ledgerId

  override def apply(ledgerItem: LedgerItem, blockId: BlockId, txSeqApplied: TxSeqApplied): LedgerResult = {
    // Runs the transactional version to completion on the database and unwraps it, so failures
    // surface to the caller synchronously.
    applyFTx(ledgerItem, blockId, txSeqApplied).dbRunSync.unwrap
  }

  override def applyFTx(ledgerItem: LedgerItem, blockId: BlockId, txSeqApplied: TxSeqApplied): LedgerResultFTx = {

    val signedTxT = ToTxEntryWithSignatures(ledgerItem.txEntryBytes).toSignedTxEntry

    FutureTx.unit(signedTxT) flatMap {
      signedTx =>
        // A foreign ledger's item is charged a toll against its signer. The signer is first
        // checked against the identity service.
        if (ledgerItem.ledgerId != ledgerId) {

          // Throws if the signatures cannot be read as an identity, tag and signature triple,
          // which fails the whole item.
          val (who, tag, sig) = ExtractFromSigs(signedTx.signatures).toTryTruple.get

          verifyAccountAndSignature(who, tag, signedTx.txId, sig) flatMap { _ =>
            tollService.payToll(
              who,
              tollAmount,
              blockId.blockHeight) map { resService =>
              if (resService.success) {
                Right(txSeqApplied.withTxResult(
                  TollLedgerTxApplied(signedTx.txId, resService)))
              } else {
                Left(LedgerTxApplyError(resService.info.toString, s"Failed to pay toll $tollAmount!"))
              }
            }
          }
        } else {

          //it's a coinbase transaction...
          if(blockId.txIndex == 1) {
            signedTx.txEntryBytes.toTollLedgerTx match {
              case Transfer(recipients, amount) =>

                coinbaseCredit(amount, recipients) map { res =>
                  if (res.success) {
                    Right(txSeqApplied.withTxResult(CoinbaseTollLedgerTxApplied(signedTx.txId, recipients, amount)))
                  } else {
                    Left(LedgerTxApplyError(res.info.toString, "Failed to process coinbase!"))
                  }
                }

              case e =>
                throwTollLedgerLedgerException(s"Not handling this $e")
            }
          } else {

            signedTx.txEntryBytes.toTollLedgerTx match {
              case Transfer(recipients, amount) =>

                val (who, tag, sig) = ExtractFromSigs(signedTx.signatures).toTryTruple.get

                for {
                  _ <- verifyAccountAndSignature(who, tag, signedTx.txId, sig)
                  // Example: 3 recipients at 10 each gives 30, which must not exceed the balance
                  // left after the toll.
                  totalToTransfer = {
                    require(amount > 0, s"Cannot transfer amount < 0 $amount (Sender: $who)")
                    recipients.size * amount
                  }
                  resToll <- tollService.payToll(who, tollAmount, blockId.blockHeight)
                  // Checked after the toll is taken; a failed require throws inside the
                  // transaction and fails the item.
                  _ = require(totalToTransfer <= resToll.newBalance,
                    s"You do not have sufficient funds to pay the toll $tollAmount (Sender: $who, ${resToll.newBalance})")
                  // An unpaid toll (a ban or too low a balance) refuses the transfer with its code.
                  res <- if (resToll.success) tollService.transferToMany(who, recipients, amount) else FutureTx.unit(resToll)

                } yield if (res.success) {
                  Right(txSeqApplied.withTxResult(TxSeqApplied(signedTx.txId, Seq(TollLedgerTxApplied(signedTx.txId, res)))))
                } else {
                  Left(LedgerTxApplyError(res.info.toString, s"Failed to pay toll $tollAmount!"))
                }

              case e =>
                throwTollLedgerLedgerException(s"Not handling this $e")
            }
          }
        }
    }
  }

  private def verifyAccountAndSignature(identity: String, tag: String, txId: TxId, sig: Signature): FutureTx[Unit] = {

    // Fails the transaction if the identity/tag pair has no account, or if that account's verifier
    // rejects the signature over the txId.
    identityServiceQuery.accountOptFTx(identity, tag) map { accOpt =>
      require(accOpt.isDefined, s"Could not find an account for identity/tag pair $identity/$tag provided in signature.")

      val verifier = accOpt.get.toVerifier(identityServiceQuery)
      require(
        verifier.verifier.verify(txId, sig),
        "The signature does not match the txId"
      )
    }
  }

  private def coinbaseCredit(amount: Long, recps:Seq[UniqueNodeIdentifier]): FutureTx[TollServiceResult] = {
    // Credits recipients one after another, passing each credit result into the next call. It
    // starts from no prior credit and the full amount. Example: recipients A then B gives
    // credit(A, start) and then credit(B, A's result).
    val tollCredit: FutureTx[TollService.TollServiceCredit] = recps.foldLeft(FutureTx.unit(TollService.TollServiceCredit(None, amount))) { (acc, e) =>
      acc flatMap { res =>
        tollService.credit(e, res)
      }
    }

    // Always reports success with the Coinbase code and a zero balance, carrying the last credit
    // result.
    tollCredit.map(r => TollServiceResult(true, TollService.PayTollResultInfo.Coinbase, 0,  Some(r)))
  }

  override def coinbase(forBlockHeight: Long, ledgerId: Byte): Option[LedgerItem] = {
    // Every current quorum candidate gets the same per-member reward.
    val t = Transfer(quorumCandidates().toSeq, blockRewardPerQuorumMember)
    val stx = SignedTxEntry(t.toBytes, MakeTxSigArys(Seq(Seq(Array[Byte](), Array[Byte](), Array[Byte]()))).txSig )
    Some(LedgerItem(ledgerId, stx.txId, stx.toBytes))
  }

  /**
   * The coinbase at index 1 is accepted without a signature check. Other entries need a readable
   * signature triple; a parse failure becomes a failed FutureTx rather than a throw.
   */
  override def validate(txLedgerId: LedgerId, signedTxEntry: SignedTxEntry, index: Long): FutureTx[Unit] = {
    // coinbase validates
    if(ledgerId == txLedgerId && index == 1) FutureTx.unit(())
    else {
      ExtractFromSigs(signedTxEntry.signatures).toTryTruple match {
        case Failure(exception) => FutureTx.failed(exception)
        case Success((id, tag, sig)) =>
          verifyAccountAndSignature(id, tag, signedTxEntry.txId, sig)
      }
    }
  }
}

object TollLedger {

  private[tollledger] val TransferCode: Byte = 1
  class TollLedgerException(msg: String) extends Exception(msg)
  def throwTollLedgerLedgerException(msg: String): Nothing = throw new TollLedgerException(msg)

  abstract class TollLedgerTx {
    private [tollledger] val uniqueMessage = SecureRandom.getInstanceStrong.nextLong()
    /**
     * The hash of the serialized transaction, computed once on first use; it is what gets signed
     * and verified.
     */
    lazy val txId: Array[Byte] = SecureCryptographicHash.hash(this.toBytes)
  }
  case class Transfer(recipients: Seq[UniqueNodeIdentifier], amount: Long) extends TollLedgerTx

  case class TollLedgerTxApplied(txId: TxId, result: TollServiceResult)(implicit val ledgerId: LedgerId) extends TxApplied

  case class CoinbaseTollLedgerTxApplied(txId: TxId, recps:Seq[UniqueNodeIdentifier], amount: Long)(implicit val ledgerId: LedgerId) extends TxApplied

  object Ops {

    implicit class TollLedgerFromBytes(val bytes: Array[Byte]) extends AnyVal {
      def toTollLedgerTx: TollLedgerTx =  {
        // The first byte selects the transaction type; only TransferCode is decoded, and any other
        // code throws.
        bytes.head match {
          case TollLedger.TransferCode => bytes.deserialize[Transfer](Serializers.TransferS)
          case e => throwTollLedgerLedgerException(s"Code ${e} is not a known tx code.")
        }
      }
    }

    implicit class TollLedgerTxToBytes(private val tx: TollLedgerTx) extends AnyVal {
      def toBytes: Array[Byte] =  tx match {
        case t: Transfer => t.serialize(Serializers.TransferS)
      }
    }
  }

  import scala.concurrent.{ExecutionContext, Future}

  import Ops._
  /**
   * Signs the txId with the node's default verifier. It returns the node's id bytes, tag bytes and
   * signature, in that order.
   */
  def sign(tollTx: TollLedgerTx, node: NodeIdentity)
          (implicit ec: ExecutionContext): Future[Seq[Array[Byte]]] = {
    val nodeVerifier = node.defaultNodeVerifier
    nodeVerifier.signer.sign(tollTx.txId) map { sig =>
      Seq(node.idBytes, node.tagBytes, sig)
    }

  }

  /**
   * Wraps the serialized transaction with a single signer's triple into a SignedTxEntry ready for
   * submission.
   */
  def toSignedTx(tollTx: TollLedgerTx, node: NodeIdentity)
                (implicit ec: ExecutionContext): Future[SignedTxEntry] = {

    sign(tollTx, node) map { sigAry =>
      SignedTxEntry(tollTx.toBytes, MakeTxSigArys(Seq(sigAry)).txSig)
    }
  }

}
