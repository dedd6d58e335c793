/*
 * Declares what every ledger offers: applying an item at a block, either directly or as a
 * FutureTx. The checkpoint calls fail by default with an UnsupportedOperationException naming the
 * ledger. TollLedger adds building a coinbase item for a block height and validating a signed
 * entry.
 */
package sss.openstar.ledger

import sss.db.FutureTx
import sss.openstar.common.block.BlockId
import sss.openstar.hash.Digest32

import scala.util.{Failure, Try}

trait Ledger {

  val ledgerId: LedgerId

  def apply(ledgerItem: LedgerItem, blockId: BlockId, txSeqApplied: TxSeqApplied): LedgerResult

  def applyFTx(ledgerItem: LedgerItem, blockId: BlockId, txSeqApplied: TxSeqApplied): LedgerResultFTx

  /** A ledger without checkpoints keeps these refusals. */
  def importState(height: Long): Try[Unit] = noCheckpoints

  def deleteCheckpoint(height: Long): Try[Unit] = noCheckpoints

  def createCheckpoint(id: Long): Try[Digest32] = noCheckpoints

  /**
   * Built anew on each call, so each refusal carries its own exception.
   */
  private def noCheckpoints = Failure(new UnsupportedOperationException(s"Ledger $ledgerId does not work with checkpoints"))
}

trait TollLedger extends Ledger {

  def coinbase(forBlockHeight: Long, ledgerId: Byte): Option[LedgerItem]

  def validate(txLedgerId: LedgerId, signedTxEntry: SignedTxEntry, index: Long): FutureTx[Unit]
}
