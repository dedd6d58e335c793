/*
 * Checks that the counter ledger counts applied items. It counts a failure for IncrementFailure,
 * and a success for FailOnTheseNodes unless its own node is listed, in which case it refuses the
 * item. Printout changes neither count.
 */
package sss.openstar.counterledger

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.db.Db
import sss.db.ops.DbOps.DbRunOps
import sss.openstar.common.block.BlockId
import sss.openstar.ledger._
import sss.openstar.schemamigration.SchemaMigration
import sss.openstar.schemamigration.dynamic.GlobalTableNameTag

class CounterLedgerTest {

  implicit val db: Db = Db.inMemory("counterLedgerTest")
  implicit val ledgerId: LedgerId = LedgerId(5)
  implicit val tag: GlobalTableNameTag = GlobalTableNameTag("counter")

  SchemaMigration.createTaggedTables(tag.tag).dbRunSyncGet

  private val ledger = CounterLedger("node1")

  private def apply(tx: CounterLedgerTx): LedgerResult = {
    // The signature entry holds the id node1, the tag defaultTag and two bytes, and the ledger
    // applies items signed this way.
    val ste = SignedTxEntry(tx.toBytes, TxSig(Seq(Seq("node1".getBytes, "defaultTag".getBytes, Array[Byte](1, 2)))))
    ledger(LedgerItem(ledgerId, ste.txId, ste.toBytes), BlockId(2, 1), TxSeqApplied(ste.txId, Seq.empty))
  }

  /**
   * Reads (successes, failures) synchronously.
   */
  private def counts = (ledger.successCounter().dbRunSyncGet, ledger.failureCounter().dbRunSyncGet)

  @Test
  def countsSuccessesAndFailuresFromSignedItems(): Unit = {
    // IncrementFailure adds one failure and no success.
    assertTrue(apply(IncrementFailure()).isRight)
    assertEquals((0L, 1L), counts)

    // node1 is not listed, so the item counts as a success: (0, 1) becomes (1, 1).
    assertTrue(apply(FailOnTheseNodes(Seq("node2", "node3"))).isRight)
    assertEquals((1L, 1L), counts)

    // node1 is listed, so the item is refused with the generic exception code, and the counts stay
    // at (1, 1).
    apply(FailOnTheseNodes(Seq("node3", "node1"))) match {
      case Left(error) => assertEquals(LedgerErrorCodeGenericException, error.code)
      case Right(applied) => fail(s"A listed node must fail, got $applied")
    }
    assertEquals((1L, 1L), counts)

    // Printout applies and returns the ledger's id, but counts nothing.
    apply(new Printout) match {
      case Right(CounterTxApplied(_, id)) => assertEquals(ledgerId, id)
      case other => fail(s"Printout must apply, got $other")
    }
    assertEquals((1L, 1L), counts)
  }
}
