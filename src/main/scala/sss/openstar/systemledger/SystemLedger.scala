/*
 * Validates and applies signed system-ledger transactions that propose, acknowledge or cancel
 * system updates. Each ledger item is decoded into a signed entry and a transaction, then checked
 * in a fixed order: the replay height must match the block, a signature must be present, the
 * signer must be an owner, and the signature must verify over the transaction id. Only after all
 * checks pass does the transaction type choose which imported SystemService operation runs. The
 * companion builds entries in the matching form: it signs the txId and packs id, tag and signature
 * as three byte arrays. Checkpoint operations always fail.
 */
package sss.openstar.systemledger

import java.nio.charset.StandardCharsets.UTF_8
import java.util
import sss.ancillary.Logging
import sss.db.ops.DbOps.DbRunOps
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.account.{NodeIdTag, NodeVerifier, Ops}
import sss.openstar.balanceledger.OracleBalanceLedger.OracleLedgerOwnerLookupFTx
import sss.openstar.account.NodeIdentity
import sss.openstar.common.block.BlockId
import sss.openstar.hash.Digest32
import sss.openstar.ledger.LedgerOps.TryLedgerResultToTryApplied
import sss.openstar.systemledger.SystemLedgerErrorCode.SystemLedgerErrorCode
import sss.db.{Db, FutureTx}
import sss.openstar.ledger._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Try}

/**
  *
  * The system ledger records the inner mechanics and workings of the system itself.
  *
  */

object SystemLedger {

  /**
   * Looks up the signer's verifier inside a database transaction; None marks an unknown identity,
   * which checkSignature turns into a NoSuchUser error.
   */
  type GetVerifier = NodeIdTag => FutureTx[Option[NodeVerifier]]

  case class NewUpdateProposalTxApplied(txId: TxId,
                                        proposal: SystemService.UpdateProposal)(
                                         implicit val ledgerId: LedgerId
                                       ) extends TxApplied {
    /**
     * Arrays hash by reference, so the hash is taken over the txId contents; equal instances share
     * a txId, which keeps this consistent with equals.
     */
    override def hashCode(): Int = util.Arrays.hashCode(txId)

    override def equals(obj: scala.Any): Boolean = {
      obj match {
        case that: NewUpdateProposalTxApplied =>
          // ledgerId sits in the implicit second parameter list, which generated case-class
          // equality ignores, so it is compared explicitly here.
          isTxIdSame(that.txId) && proposal == that.proposal && ledgerId == that.ledgerId
        case _ => false
      }
    }
  }

  case class CancelUpdateTxApplied(txId: TxId,
                                   propsalId: String)(
                                    implicit val ledgerId: LedgerId
                                  ) extends TxApplied {
    override def equals(obj: scala.Any): Boolean = {
      obj match {
        case that: CancelUpdateTxApplied =>
          isTxIdSame(that.txId) && propsalId == that.propsalId && ledgerId == that.ledgerId
        case _ => false
      }
    }

    override def hashCode(): Int = util.Arrays.hashCode(txId)
  }

  case class NewUpdateAckTxApplied(txId: TxId,
                                   propsalId: String,
                                   performUpdate: Boolean)(implicit val ledgerId: LedgerId
                                )extends TxApplied {
    override def equals(obj: scala.Any): Boolean = {
      obj match {
        case that: NewUpdateAckTxApplied =>
          isTxIdSame(that.txId) && propsalId == that.propsalId && performUpdate == that.performUpdate && ledgerId == that.ledgerId
        case _ => false
      }
    }

    override def hashCode(): Int = util.Arrays.hashCode(txId)
  }

  /**
   * The whole transaction is serialized, but the signature covers only tx.txId, the same bytes
   * checkSignature later verifies against.
   */
  def toSignedSystemLedgerTxEntry(nodeIdentity: NodeIdentity, tx: SystemLedgerTx)(implicit ec: ExecutionContext): Future[SignedTxEntry] = {
    val asBytes = SystemLedgerTxToBytes(tx).toBytes
    createSig(nodeIdentity, tx.txId) map { sigs =>
      SignedTxEntry(asBytes, Ops.MakeTxSigArys(sigs::Nil).txSig)
    }
  }

  def createSig(nodeIdentity: NodeIdentity, msg: Array[Byte])(implicit ec: ExecutionContext): Future[Seq[Array[Byte]]] = {
    nodeIdentity.defaultNodeVerifier.signer.sign(msg) map { sig =>
      // The order matters: extractSig reads index 0 as the node id, 1 as the tag and 2 as the
      // signature bytes.
      Seq(nodeIdentity.idBytes, nodeIdentity.tagBytes, sig)
    }
  }
}

class SystemLedger(systemLedgerService: SystemService,
                   getPublicKeyAc: SystemLedger.GetVerifier,
                   owners: OracleLedgerOwnerLookupFTx
                  )(implicit val ledgerId: LedgerId, db: Db) extends Ledger with Logging {

  import systemLedgerService._
  import SystemLedger._

  /**
   * Each requireLedgerFTx yields a failed FutureTx on a false predicate, so later steps never run.
   * Only the first signature group is examined; any further groups are ignored.
   */
  private def checkAndExtractSignatures(replayPreventionBlockHeight: Long,
                                        blockId: BlockId,
                                        ste: SignedTxEntry): FutureTx[(NodeIdTag, scorex.crypto.signatures.Signature)] = {

    for {
      // A transaction must be applied in the block whose height it names; for example, a tx
      // carrying height 10 fails inside block 11.
      _ <- requireLedgerFTx(replayPreventionBlockHeight == blockId.blockHeight,
        SystemLedgerErrorCode.ReplayAttackPrevention,
        "Replay prevention: Block heights don't match, try again")

      _ <- requireLedgerFTx(ste.signatures.sigs.nonEmpty,
        SystemLedgerErrorCode.NoSignatures,
        "No signature details provided in System ledger tx")

      result <- extractSig(ste.signatures.sigs.head)
    } yield result
  }

  private def checkSignature(nodeIdTag: NodeIdTag,
                             sig: scorex.crypto.signatures.Signature,
                             txId: TxId): FutureTx[Unit] = {

    for {
      publicKeyAcOpt <- getPublicKeyAc(nodeIdTag)

      // A missing verifier is thrown as a LedgerTxApplyError carrying this ledgerId, not returned
      // as a failed FutureTx.
      publicKeyAc = publicKeyAcOpt
        .getOrElse(throw new LedgerTxApplyError(SystemLedgerErrorCode.NoSuchUser.toString,
          "No such identity " + nodeIdTag, ledgerId))

      _ <- requireLedgerFTx(publicKeyAc.verifier.verify(txId, sig),
        SystemLedgerErrorCode.BadSignature,
        nodeIdTag + " has not been signed correctly")
    } yield ()
  }

  private def checkIsOwner(nodeIdTag: NodeIdTag,
                           allOwners: Seq[UniqueNodeIdentifier]): FutureTx[Unit] = {
    // Only the nodeId is compared, so any tag of an owning node passes this check.
    requireLedgerFTx(
      allOwners.contains(nodeIdTag.nodeId),
      SystemLedgerErrorCode.NotOwner,
      s"$nodeIdTag is not an owner of the system ledger?") map (_ => ())
  }

  override def applyFTx(ledgerItem: LedgerItem,
              blockId: BlockId,
              txSeqApplied: TxSeqApplied): LedgerResultFTx = {

    require(ledgerItem.ledgerId == ledgerId,
      s"The ledger id for this (System) ledger is $ledgerId but the ledgerItem passed has an id of ${ledgerItem.ledgerId}")

    val ste: SignedTxEntry = ToTxEntryWithSignatures(ledgerItem.txEntryBytes).toSignedTxEntry
    //TODO try catch and log for malformed TX
    val systemLedgerTx: SystemLedgerTx = SystemLedgerTxFromBytes(ste.txEntryBytes).toSystemLedgerTx

    for {
      // The owner list is read once and serves both the ownership check and the all-prepared test
      // further down.
      allOwners <- owners(ledgerId)
      (nodeIdTag, sig) <- checkAndExtractSignatures(systemLedgerTx.replayPreventionBlockHeight, blockId, ste)
      _ <- checkIsOwner(nodeIdTag, allOwners)
      _ <- checkSignature(nodeIdTag, sig, systemLedgerTx.txId)
      result <- systemLedgerTx match {
        // Cancelling a proposal that does not exist gives TxNotApplied rather than an error.
        case cancel: CancelUpdate =>
          val proposalId = cancel.uniqueIdentifier
          deleteProposal(proposalId) map { wasDeleted =>
            if (wasDeleted)
              Right(CancelUpdateTxApplied(cancel.txId, proposalId))
            else
              Right(TxNotApplied(cancel.txId))
          }
        case prepared: PreparedToUpdate =>
          val proposalId = prepared.proposalUniqueIdentifier
          for {
            preparedNodeIds <- addPreparedNode(nodeIdTag.nodeId, proposalId)
            // With owners A and B: A's ack returns {A}, so the result is false; B's ack returns
            // {A,B}, so the result is true and updatePreparationComplete runs once for that
            // proposal.
            allArePrepared = allOwners.forall(preparedNodeIds.contains)
            _ <- if (allArePrepared) {
              updatePreparationComplete(proposalId)
            } else FutureTx.unit(())
          } yield Right(NewUpdateAckTxApplied(prepared.txId, proposalId, allArePrepared))

        case notification: UpdateNotification =>
          val UpdateNotification(_,
          blockHeight,
          uniqueIdentifier,
          url,
          checksum) = notification

          // The proposer is recorded as the verified signer's nodeId, not a value carried in the
          // transaction.
          addUpdateProposal(nodeIdTag.nodeId,
            uniqueIdentifier,
            url,
            checksum,
            blockHeight) map {newProposal =>
              Right(NewUpdateProposalTxApplied(notification.txId, newProposal))
          }
      }
    } yield result
  }

  private def extractSig(signatures: Seq[Array[Byte]]): FutureTx[(NodeIdTag, scorex.crypto.signatures.Signature)] = {
    import scorex.crypto.signatures.Signature
    import supertagged._

    // Exactly three parts are required; the id and tag bytes are decoded as UTF-8 to rebuild the
    // NodeIdTag.
    requireLedgerFTx(signatures.size == 3,
      SystemLedgerErrorCode.BadlyFormedSignature,
      "We need the id, tag and sig in the Systemledger tx") map { _ =>
      (new String(signatures.head, UTF_8),
        new String(signatures(1), UTF_8),
        signatures(2))
    } map { case (id, tag, sign) =>
      NodeIdTag(id, tag) -> Signature(sign)
    }
  }

  private def requireLedgerFTx(predicate: Boolean,
                               code: SystemLedgerErrorCode,
                               errorMessage: String): FutureTx[Unit] = {

    if(predicate) FutureTx.unit(())
    else
      // The error is returned as a failed FutureTx rather than thrown, so the enclosing
      // for-comprehension stops there.
      FutureTx.failed[Unit](LedgerTxApplyError(code.toString, errorMessage))
  }

  override def apply(ledgerItem: LedgerItem,
                     blockId: BlockId,
                     txSeqApplied: TxSeqApplied): LedgerResult =
    // Runs the transaction synchronously against the implicit Db and blocks until it finishes;
    // unwrap turns the outcome into a LedgerResult.
    applyFTx(ledgerItem, blockId, txSeqApplied)
      .dbRunSync.unwrap

  /**
   * This ledger keeps no checkpoint state, so importing, deleting and creating checkpoints each
   * return a Failure.
   */
  override def importState(height: Long): Try[Unit] =
    Failure(new RuntimeException("System ledger does not work with checkpoints"))

  override def deleteCheckpoint(height: Long): Try[Unit] =
    Failure(new RuntimeException("System ledger does not work with checkpoints"))

  override def createCheckpoint(id: Long): Try[Digest32] =
    Failure(new RuntimeException("System ledger does not work with checkpoints"))
}
