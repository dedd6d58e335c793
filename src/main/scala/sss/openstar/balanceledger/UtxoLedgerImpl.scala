package sss.openstar.balanceledger

import sss.db.{Db, FutureTx}
import sss.db.ops.DbOps.DbRunOps
import sss.openstar.Currency
import sss.openstar.balanceledger.db.UtxoDbStorage
import sss.openstar.common.block.BlockId
import sss.openstar.contract.{LedgerContext, SeqSignatures}
import sss.openstar.ledger._
import sss.openstar.util.AmountBuilder

/**
  * A ledger of unspent outputs: a tx spends stored outputs, each unlocked by the signature at its input's
  * index, into new outputs of the same total.
  */
abstract class UtxoLedgerImpl[C <: Currency](storage: UtxoDbStorage)(cb: AmountBuilder[C])(implicit db: Db)
  extends Ledger {

  def ledgerContext(blockId: BlockId): LedgerContext

  /** Runs in a db transaction of its own, or in the one already running on this thread. */
  def balance: Long = storage.balance.dbRunSyncGet

  override def applyFTx(ledgerItem: LedgerItem,
                        blockId: BlockId,
                        txSeqApplied: TxSeqApplied): LedgerResultFTx =
    FutureTx.lazyUnit(ledgerItem.txEntryBytes.toSignedTxEntry) flatMap { ste =>
      apply(ste.txEntryBytes.toTx, ste.signatures.sigs, blockId, txSeqApplied)
    }

  protected def apply(tx: Tx,
                      signatures: SeqSignatures,
                      blockId: BlockId,
                      txSeqApplied: TxSeqApplied): FutureTx[LedgerResult] = {
    val context = ledgerContext(blockId)
    for {
      inEvents <- FutureTx.sequence(tx.ins.zipWithIndex map { case (in, i) =>
        spend(tx.txId, in, signatures.lift(i).getOrElse(Nil), context)
      })
      (amountOut, outEvents) <- consumeTxOuts(tx.txId, blockId, tx.outs, signatures)
      amountIn = tx.ins.map(_.amount).sum
      _ = require(amountIn == amountOut, s"In and out amounts not equal in:$amountIn out:$amountOut")
    } yield Right(UtxoChanges(ledgerId, tx.txId, blockId.blockHeight, inEvents, outEvents))
  }

  private def spend(txId: TxId, in: TxInput, sig: Seq[Array[Byte]], context: LedgerContext): FutureTx[UtxoEvent] =
    for {
      outOpt <- storage.get(in.txIndex)
      _ = require(outOpt.exists(_.amount == in.amount), s"No unspent output of amount ${in.amount} at index ${in.txIndex.index}")
      unlocked <- outOpt.get.encumbrance.decumber(txId, sig, context, in.decumbrance)
      _ = require(unlocked, s"The input at index ${in.txIndex.index} does not unlock its output")
      _ <- storage.delete(in.txIndex)
    } yield UtxoChange(in.txIndex, outOpt.get)

  /** Stores the outputs under this tx's id, giving their total and their events. */
  protected def consumeTxOuts(txId: TxId,
                              blockId: BlockId,
                              outs: Seq[TxOutput],
                              signatures: SeqSignatures): FutureTx[(Long, Seq[UtxoEvent])] =
    FutureTx.sequence(outs.zipWithIndex map { case (out, i) =>
      require(out.amount > 0, s"Output amounts must be positive, not ${out.amount}")
      storage.write(TxIndex(txId, i), out) map (_ => UtxoChange(TxIndex(txId, i), out))
    }) map (events => (outs.map(_.amount).sum, events))
}
