/*
 * Builds and applies test-currency transactions whose single input points at output 0 of a fixed
 * coinbase id. createTestCurrencyTx builds a StandardTx spending that input with a
 * NullDecumbrance, signs its id asynchronously and packs it into a LedgerItem. The ledger's
 * protected apply first checks whether a transaction is such a coinbase. If it is, the ledger
 * consumes its outputs, requires equal in and out totals, and records a coinbase-in change instead
 * of spending a stored output. Any other transaction goes to the UTXO ledger implementation.
 */
package sss.openstar.balanceledger

import java.nio.charset.StandardCharsets.UTF_8
import java.util

import sss.ancillary.Logging
import sss.db._
import sss.db.ops.DbOps._
import sss.openstar.account.KeyFactory
import sss.openstar.balanceledger.CoinbaseBalanceLedger.{CoinBaseInUtxoChange, CoinbaseBalanceLedgerContext}
import sss.openstar.balanceledger.db.UtxoDbStorage
import sss.openstar.contract.{FindPublicKeyAccFTxOpt, LedgerContext, NullDecumbrance, SeqSignatures}
import sss.openstar.ledger._
import sss.openstar.ledger.LedgerOps._
import sss.openstar.common.block.BlockId
import sss.openstar.schemamigration.dynamic.GlobalTableNameTag
import sss.openstar.util.AmountBuilder
import sss.openstar.Currency

import scala.concurrent.{ExecutionContext, Future}

object TestBalanceLedger {

  /**
   * Thirty-two UTF-8 bytes, compared by content with Arrays.equals because == on arrays compares
   * references.
   */
  val TestBalanceLedgerCoinbaseTxId: Array[Byte] = "TESTBASETESTBASETESTBASETESTBASE".getBytes(UTF_8)

  /**
   * The input amount is set to output.amount, so the coinbase in/out equality check in apply
   * passes.
   */
  def createTestCurrencyTx(makeTxSig: Array[Byte] => Future[TxSig],
                           output: TxOutput,
                           ledgerId: LedgerId)(implicit executionContext: ExecutionContext): Future[LedgerItem] = {

    val tx = StandardTx(
      Seq(
        TxInput(TxIndex(TestBalanceLedgerCoinbaseTxId, 0), output.amount, NullDecumbrance())),
      Seq(output))

    // The tx id is computed before signing, so the callback signs the id of the exact tx that gets
    // serialised.
    makeTxSig(tx.txId) map { txSig =>
      // The signature entry gets a single empty byte array as its only signature.
      val sTx = SignedTxEntry(TxTo(tx).toBytes, txSig.withSig(Seq(Array.emptyByteArray)))
      LedgerItem(ledgerId.id, tx.txId, sTx.toBytes)
    }

  }

  def apply[C <: Currency](ledgerId: LedgerId,
                           accountOpt: FindPublicKeyAccFTxOpt,
                           keyFactory: KeyFactory)
                          (implicit db: Db, globalTableNameTag: GlobalTableNameTag, cb: AmountBuilder[C]): TestBalanceLedger[C] = {
    implicit val storage = UtxoDbStorage(ledgerId)
    implicit val lId = ledgerId
    new TestBalanceLedger(storage, accountOpt, keyFactory)
  }
}

class TestBalanceLedger[C <: Currency](storage: UtxoDbStorage,
                                       accountOpt: FindPublicKeyAccFTxOpt,
                                       keyFactory: KeyFactory)
                                      (implicit override val ledgerId: LedgerId,
                                       db: Db,
                                       cb: AmountBuilder[C]) extends
  UtxoLedgerImpl(storage)(cb) with Logging {

  import TestBalanceLedger._

  override def apply(ledgerItem: LedgerItem,
                     blockId: BlockId,
                     txSeqApplied: TxSeqApplied): LedgerResult = {
    // dbRunSync blocks the caller until the database transaction has run.
    applyFTx(ledgerItem, blockId, txSeqApplied).dbRunSync.unwrap
  }

  override protected def apply(tx: Tx,
                               signatures: SeqSignatures,
                               blockId: BlockId,
                               txSeqApplied: TxSeqApplied): FutureTx[LedgerResult] = {
    // Some carries the coinbase input amount; None sends the tx through normal UTXO spending.
    validateCoinbase(blockId.blockHeight, signatures, tx) match {
      case Some(inAmount) =>
        consumeTxOuts(tx.txId, blockId, tx.outs, signatures) map {
          case (amountOut: Long, outEvents: Seq[UtxoEvent]) =>
            // Example: an input of 50 with outputs 20 and 30 passes, while outputs summing to 49
            // throw IllegalArgumentException inside the transactional computation.
            require(inAmount == amountOut,
              s"Coinbase in and out amount not equal out:$amountOut in:${inAmount}")
            // No stored output exists for the coinbase input, so it is recorded as
            // CoinBaseInUtxoChange rather than as a spent output.
            Right(UtxoChanges(ledgerId, tx.txId, blockId.blockHeight,
              Seq(CoinBaseInUtxoChange(tx.ins.head.txIndex)), outEvents))
        }

      case None => super.apply(tx, signatures, blockId, txSeqApplied)
    }
  }

  private def validateCoinbase(blockHeight: Long, sigs: Seq[Seq[Array[Byte]]], tx: Tx): Option[Long] = {

    // head throws on a tx with no inputs, and only the first input's index decides whether this is
    // a coinbase.
    val in = tx.ins.head
    in.txIndex match {
      case TxIndex(coinbaseTxId, 0) if (util.Arrays.equals(TestBalanceLedgerCoinbaseTxId, coinbaseTxId)) =>
        // Only a coinbase must have exactly one input; other txs may spend several outputs.
        require(tx.ins.size == 1, "Coinbase can only have 1 input")
        log.debug("Coinbase validation for height {}", blockHeight)
        // Logs the running balance at heights 0, 100, 200 and so on.
        if (blockHeight % 100 == 0) {
          log.info(s"Balance ledger balance is ${balance} at height ${blockHeight}, adding ${in.amount} via coinbase")
        }
        Some(in.amount)
      case _ => None
    }
  }

  override def ledgerContext(blockId: BlockId): LedgerContext = {
    // Supplies block height, account lookup and key factory for the coinbase ledger context.
    CoinbaseBalanceLedgerContext(blockId.blockHeight, accountOpt, keyFactory)
  }
}
