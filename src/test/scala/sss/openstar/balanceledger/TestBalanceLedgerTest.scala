/*
 * Checks a test balance ledger end to end. Outputs are minted through its coinbase, then spent by
 * signed standard transactions that must balance, be signed by the owner and spend each output
 * once. Refused transactions must leave the balance unchanged. All tests share one ledger and
 * database, so they compare against balances read just before each step, not absolute values.
 */
package sss.openstar.balanceledger

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.db.Db
import sss.db.ops.DbOps.DbRunOps
import sss.openstar.Currency
import sss.openstar.account.NodeIdentity
import sss.openstar.balanceledger.CoinbaseBalanceLedger.CoinBaseInUtxoChange
import sss.openstar.balanceledger.TestBalanceLedger.{TestBalanceLedgerCoinbaseTxId, createTestCurrencyTx}
import sss.openstar.common.block.BlockId
import sss.openstar.contract.NullDecumbrance
import sss.openstar.ledger._
import sss.openstar.oracleownerledger.OracleLedgerOwnerLedgerTest.{accounts, alice, bob, keyFactory}
import sss.openstar.schemamigration.SchemaMigration
import sss.openstar.schemamigration.dynamic.GlobalTableNameTag
import sss.openstar.util.AmountBuilder

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Future}

/**
 * Holds the state that every test method shares. The ledger's balance and UTXOs build up over all
 * the tests, whatever order they run in.
 */
object TestBalanceLedgerTest {
  implicit val db: Db = Db.inMemory("testBalanceLedgerTest")
  implicit val tag: GlobalTableNameTag = GlobalTableNameTag("balance")
  implicit val cb: AmountBuilder[Currency] = new AmountBuilder[Currency] {}
  // The tagged tables must exist before the ledger below is built on them.
  SchemaMigration.createTaggedTables(tag.tag).dbRunSyncGet

  val ledger = TestBalanceLedger(LedgerId(9), accounts, keyFactory)
}

class TestBalanceLedgerTest {

  import TestBalanceLedgerTest._

  private def await[T](f: Future[T]): T = Await.result(f, Duration.Inf)

  /**
   * Locks an output to the owner's id and tag. SingleIdentityDec later unlocks it with that
   * owner's signature.
   */
  private def lock(owner: NodeIdentity) = SingleIdentityEnc(owner.id, owner.tag)

  /** Mints at height 100, where the ledger also logs its balance. */
  private def mint(out: TxOutput): (LedgerItem, LedgerResult) = {
    // The signing function hands back an empty TxSig, and the ledger accepts the coinbase item
    // with it.
    val item = await(createTestCurrencyTx(_ => Future.successful(TxSig(Nil)), out, ledger.ledgerId))
    (item, ledger(item, BlockId(100, 1), null))
  }

  /**
   * Wraps the tx as a signed entry and applies it at height 101. sigs holds one inner list per
   * input, in input order.
   */
  private def applyTx(tx: Tx, sigs: Seq[Seq[Array[Byte]]]): LedgerResult =
    ledger(LedgerItem(ledger.ledgerId, tx.txId, SignedTxEntry(TxTo(tx).toBytes, TxSig(sigs)).toBytes), BlockId(101, 1), null)

  private def spend(from: TxIndex, amount: Long, signer: NodeIdentity, outs: TxOutput*): LedgerResult = {
    val tx = StandardTx(Seq(TxInput(from, amount, SingleIdentityDec)), outs)
    // A single input needs one signature list, holding the signer's signature over the txId.
    applyTx(tx, Seq(Seq(await(signer.defaultNodeVerifier.signer.sign(tx.txId)))))
  }

  @Test
  def mintStoresTheOutputAndCountsItInTheBalance(): Unit = {
    val before = ledger.balance
    // The pattern fails with a MatchError if the mint is refused, which fails the test.
    val (item, Right(changes: UtxoChanges)) = mint(TxOutput(100, lock(alice)))

    // The single input is the coinbase's own index 0, not a stored output.
    val Seq(CoinBaseInUtxoChange(TxIndex(coinbaseTxId, 0))) = changes.ins
    assertArrayEquals(TestBalanceLedgerCoinbaseTxId, coinbaseTxId)
    val Seq(UtxoChange(TxIndex(outTxId, 0), out)) = changes.outs
    assertArrayEquals(item.txId, outTxId)
    assertEquals(TxOutput(100, lock(alice)), out)
    // Minting 100 raises the balance by exactly 100.
    assertEquals(before + 100, ledger.balance)
  }

  @Test
  def anOwnerSpendsAnOutputIntoNewOutputsOnce(): Unit = {
    val minted = TxIndex(mint(TxOutput(50, lock(alice)))._1.txId, 0)
    val before = ledger.balance

    // 50 in and 30 + 20 out balance exactly, so the total is unchanged and ins reports the one
    // spent amount of 50.
    val Right(changes: UtxoChanges) = spend(minted, 50, alice, TxOutput(30, lock(bob)), TxOutput(20, lock(alice)))
    assertEquals(Seq(50L), changes.ins.map { case UtxoChange(_, out) => out.amount })
    assertEquals(before, ledger.balance)
    // The minted output is gone once spent, so the same spend is now refused.
    assertTrue(spend(minted, 50, alice, TxOutput(50, lock(alice))).isLeft, "already spent")
    // Output 0 of the new tx, 30 locked to bob, is stored and spendable by bob.
    assertTrue(spend(TxIndex(changes.txId, 0), 30, bob, TxOutput(30, lock(alice))).isRight, "stored for bob")

    val more = TxIndex(mint(TxOutput(40, lock(alice)))._1.txId, 0)
    // Output 1 (20 for alice) and a fresh 40 for alice sum to the 60 out. Each input gets its own
    // signature list, here the same signature twice.
    val twoIns = StandardTx(Seq(TxInput(TxIndex(changes.txId, 1), 20, SingleIdentityDec), TxInput(more, 40, SingleIdentityDec)), Seq(TxOutput(60, lock(bob))))
    val sig = await(alice.defaultNodeVerifier.signer.sign(twoIns.txId))
    assertTrue(applyTx(twoIns, Seq(Seq(sig), Seq(sig))).isRight, "two inputs")
  }

  @Test
  def refusedTxsChangeNothing(): Unit = {
    val minted = TxIndex(mint(TxOutput(70, lock(alice)))._1.txId, 0)
    val before = ledger.balance

    // Index 1 of the minted tx does not exist, since the mint made only output 0.
    assertTrue(spend(TxIndex(minted.txId, 1), 70, alice, TxOutput(70, lock(bob))).isLeft, "unknown output")
    // An input must claim its output's full amount: 60 is refused for a 70 output.
    assertTrue(spend(minted, 60, alice, TxOutput(60, lock(bob))).isLeft, "not the output's amount")
    // 70 in cannot pay 80 out.
    assertTrue(spend(minted, 70, alice, TxOutput(80, lock(bob))).isLeft, "amounts do not balance")
    // The outputs do sum to 70 (-10 + 80), yet a negative output is refused on its own.
    assertTrue(spend(minted, 70, alice, TxOutput(-10, lock(bob)), TxOutput(80, lock(bob))).isLeft, "negative output")
    // Bob's signature does not open an output locked to alice.
    assertTrue(spend(minted, 70, bob, TxOutput(70, lock(bob))).isLeft, "signed by another key")

    val coinbaseIn = TxInput(TxIndex(TestBalanceLedgerCoinbaseTxId, 0), 10, NullDecumbrance())
    // A coinbase input of 10 cannot back 20 out.
    assertTrue(applyTx(StandardTx(Seq(coinbaseIn), Seq(TxOutput(20, lock(bob)))), Seq(Nil)).isLeft, "coinbase mints more")
    val twoIns = StandardTx(Seq(coinbaseIn, TxInput(minted, 70, SingleIdentityDec)), Seq(TxOutput(80, lock(bob))))
    // A coinbase input mixed with a stored output is refused.
    assertTrue(applyTx(twoIns, Seq(Nil, Nil)).isLeft, "two inputs")

    assertEquals(before, ledger.balance)
    // The refusals above did not consume the output, so it can still be spent.
    assertTrue(spend(minted, 70, alice, TxOutput(70, lock(bob))).isRight, "still unspent")
  }
}
