/*
 * Sets up an in-memory database, a ledger id and a table tag as implicits, and creates the tag's
 * tables before the ledger is built. It wraps each of four txs in a signed entry with no
 * signatures and applies it at block height 1, with tx indices 1 to 4 in order. It then prints
 * each result and both counters.
 */
package sss.openstar.example

import sss.db.Db
import sss.db.ops.DbOps.DbRunOps
import sss.openstar.common.block.BlockId
import sss.openstar.counterledger._
import sss.openstar.ledger._
import sss.openstar.schemamigration.SchemaMigration
import sss.openstar.schemamigration.dynamic.GlobalTableNameTag

/** Applies a few counter ledger items as node "alice" and prints the counters. */
object CounterLedgerExample extends App {

  implicit val db: Db = Db.inMemory("example")
  implicit val ledgerId: LedgerId = LedgerId(1)
  implicit val tag: GlobalTableNameTag = GlobalTableNameTag("example")

  SchemaMigration.createTaggedTables(tag.tag).dbRunSyncGet
  val ledger = CounterLedger("alice")

  Seq(FailOnTheseNodes(Seq("bob")), IncrementFailure(), FailOnTheseNodes(Seq("alice")), new Printout)
    .zipWithIndex foreach { case (tx, i) =>
      // The entry's txId is the hash of the tx bytes alone, so an empty TxSig changes neither the
      // id nor the item key passed on.
      val entry = SignedTxEntry(tx.toBytes, TxSig(Seq.empty))
      val result = ledger(LedgerItem(ledgerId, entry.txId, entry.toBytes), BlockId(1, i + 1), TxSeqApplied(entry.txId, Seq.empty))
      println(s"${tx.getClass.getSimpleName} -> ${result.fold(e => s"refused: ${e.msg}", _ => "applied")}")
    }

  // Each counter read runs its own database call, after all four items have been applied.
  println(s"successes: ${ledger.successCounter().dbRunSyncGet}, failures: ${ledger.failureCounter().dbRunSyncGet}")
}
