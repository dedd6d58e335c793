/*
 * A test ledger that records each applied transaction as a row in one table and reads totals back
 * as row counts of a success view and a failure view. Each incoming entry is unwrapped from its
 * signed form and decoded into a counter transaction, and it is matched on three kinds. One adds a
 * success row unless this node is listed, in which case the transaction fails. Another always adds
 * a failure row, and a printout reads both counts and logs them. The synchronous apply runs that
 * same path against the database, and checkpoints are refused while import and delete do nothing.
 */
package sss.openstar.counterledger

import sss.ancillary.Logging
import sss.db.ops.DbOps.DbRunOps
import sss.db.{Db, FutureTx, Table, View}
import sss.openstar.common.block.BlockId
import sss.openstar.counterledger.CounterLedger.CounterLedgerTableNames
import sss.openstar.hash.Digest32
import sss.openstar.ledger.LedgerOps.TryLedgerResultToTryApplied
import sss.openstar.ledger.{Ledger, LedgerId, LedgerItem, LedgerResult, LedgerResultFTx, ToTxEntryWithSignatures, TxSeqApplied}
import sss.openstar.schemamigration.SqlSchemaNames.TaggedTableNames
import sss.openstar.schemamigration.SqlSchemaNames.ColumnNames.{failureCol, successCol}
import sss.openstar.schemamigration.dynamic.GlobalTableNameTag

import scala.util.{Failure, Success, Try}

/**
 * Resolves the table and view names through TaggedTableNames, then builds the ledger for the given
 * node identity.
 */
object CounterLedger {

  case class CounterLedgerTableNames(
                                      counterLedgerTableName: String,
                                      successViewName: String,
                                      failureViewName: String
                                    )

  def apply(currentNodeIdentity: String)
           (implicit ledgerId: LedgerId,
            db: Db,
            globalTableNameTag: GlobalTableNameTag
           ): CounterLedger = {

    val taggedTableNames = new TaggedTableNames()
    new CounterLedger(CounterLedgerTableNames(
        taggedTableNames.counterLedgerTableName,
        taggedTableNames.successViewName,
        taggedTableNames.failureViewName
      ), currentNodeIdentity)
  }
}

class CounterLedger(tableNames: CounterLedgerTableNames, currentNodeIdentity: String)
              (implicit override val ledgerId: LedgerId, db: Db) extends Ledger with Logging {

  private val table: Table = db.table(tableNames.counterLedgerTableName)
  private val successView: View = db.view(tableNames.successViewName)
  private val failureView:View = db.view(tableNames.failureViewName)

  // Fails on purpose when this node is one of the listed nodes
  private def incrementSuccessOrFail(nodes: Seq[String]): FutureTx[Unit] = {
    if(!nodes.contains(currentNodeIdentity))
      increment(Map(successCol -> 1)) map { _ => () }
    else
    // The failed FutureTx stops the for-comprehension in applyFTx, so no row is written and the
    // transaction fails only on listed nodes.
    FutureTx.failed(new IllegalStateException("Simulated exception!"))
  }

  private def incrementFailure(): FutureTx[Unit] = {
    increment(Map(failureCol -> 1)) map { _ =>()}
  }

  /**
   * Counts come from the views' row counts, not from the stored values, so each call adds one more
   * counted row.
   */
  private def increment(values: Map[String, Int]) : FutureTx[Unit] = {
    table.persist(values) map { _ => ()}
  }

  def successCounter(): FutureTx[Long] = successView.count()

  def failureCounter(): FutureTx[Long] = failureView.count()

  override def applyFTx(ledgerItem: LedgerItem,
                     blockId: BlockId,
                    txSeqApplied:TxSeqApplied)
  : LedgerResultFTx = {

    import ledgerItem.txId

    CounterLedgerFromBytes(ToTxEntryWithSignatures(ledgerItem.txEntryBytes)
      .toSignedTxEntry.txEntryBytes).toCounterLedgerTx match {

      case FailOnTheseNodes(nodes) =>
        for {
        _ <- incrementSuccessOrFail(nodes)
      } yield Right(CounterTxApplied(txId, ledgerId))

      case IncrementFailure(_) =>
        for {
          _ <- incrementFailure()
        } yield Right(CounterTxApplied(txId, ledgerId))

      case _: Printout =>
        // Both counts are read in one sequence and logged only when successes is a multiple of
        // 250, so 500 logs, 501 does not, and 0 also logs.
        FutureTx.sequence(Seq(successCounter(), failureCounter())) map {
          case Seq(successes, failures) =>
            if (successes % 250 == 0) {
              log.info("Counter ledger {} printout: success {}, failure {} (every 250)", ledgerId, successes, failures)
            }
          // Keeps the match total, so any other result shape still yields an applied result.
          case _ => ()
        } map { _ => Right(CounterTxApplied(txId, ledgerId)) }
    }
  }

  override def apply(ledgerItem: LedgerItem,
                     blockId: BlockId,
                     txSeqApplied: TxSeqApplied): LedgerResult =
    // Blocks until the database transaction finishes, then unwraps it into a plain LedgerResult.
    applyFTx(ledgerItem, blockId, txSeqApplied).dbRunSync.unwrap

  override def importState(height: Long): Try[Unit] = Success(())

  override def deleteCheckpoint(height: Long): Try[Unit] = Success(())

  /**
   * Always fails, so this ledger cannot be checkpointed.
   */
  override def createCheckpoint(id: Long): Try[Digest32] =
    Failure(new RuntimeException(s"Counter ledger not works with checkpoints"))
}
