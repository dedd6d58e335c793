/*
 * Checks the toll ledger and toll service. Identities pay a toll from their balance, by licence up
 * to a height or not at all while banned; they transfer balance; quorum members are credited by
 * coinbase. Every ledger item pays a toll from its signer. A transfer in the toll ledger's own id
 * also moves the amount, and any refusal leaves every balance as it was.
 */
package sss.openstar.tollledger

import java.util.UUID

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.db.Db
import sss.db.ops.DbOps.DbRunOps
import sss.openstar.account.NodeIdentity
import sss.openstar.common.block.BlockId
import sss.openstar.identityledger.{AccountsQuery, DefaultIdentifier}
import sss.openstar.ledger._
import sss.openstar.oracleownerledger.OracleLedgerOwnerLedgerTest.{alice, bob, carol, keyFactory}
import sss.openstar.quorumledger.QuorumService
import sss.openstar.schemamigration.SchemaMigration
import sss.openstar.schemamigration.SqlSchemaNames.ColumnNames._
import sss.openstar.schemamigration.SqlSchemaNames.TableNames.identityTableName
import sss.openstar.tollledger.TollLedger._
import sss.openstar.tollledger.TollService.PayTollResultInfo._

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration

/** Alice has 100, bob 3 and a licence up to height 15, carol 50 and a ban below height 10; alice and bob are the quorum. */
class TollLedgerTest {

  /**
   * A random name gives each test instance a database of its own.
   */
  private implicit val db: Db = Db.inMemory(UUID.randomUUID().toString)
  private implicit val tollLedgerId: LedgerId = LedgerId(9)
  SchemaMigration.createGlobalTables.dbRunSyncGet
  // Tag "1" makes quorum_1 for the quorum of chain 1 created below.
  SchemaMigration.createTaggedTables("1").dbRunSyncGet
  // Balances and the licence and ban heights go straight into the shared identity table.
  Seq(
    Map(identityCol -> "alice", balanceCol -> 100L),
    Map(identityCol -> "bob", balanceCol -> 3L, allowUntilHeightCol -> 15L),
    Map(identityCol -> "carol", balanceCol -> 50L, disallowBeforeHeightCol -> 10L)
  ).foreach(db.table(identityTableName).insert(_).dbRunSyncGet)

  private val service = new TollService(new DefaultIdentifier().unsafe)
  private val quorum = QuorumService.create(1, "alice", "bob")
  /**
   * The tests show 5 charged for each item and 7 paid to each quorum member by coinbase. Quorum
   * membership is read when the coinbase is made.
   */
  private val ledger = new TollLedger(service, new AccountsQuery(Seq(alice, bob, carol)), quorum.candidates _, 5, 7, tollLedgerId)

  private def balance(identity: String): Long = Await.result(service.tollBalance(identity), Duration.Inf).balance

  private def signed(tx: TollLedgerTx, signer: NodeIdentity): SignedTxEntry = Await.result(toSignedTx(tx, signer), Duration.Inf)

  /**
   * Keeps carol's signature but labels it alice's, so the signature does not match the claimed
   * account.
   */
  private def signedByCarolAsAlice(tx: TollLedgerTx): SignedTxEntry = {
    val byCarol = signed(tx, carol)
    SignedTxEntry(byCarol.txEntryBytes, TxSig(Seq(Seq(alice.idBytes, alice.tagBytes, byCarol.signatures.sigs.head(2)))))
  }

  private def balances: Seq[Long] = Seq("alice", "bob", "carol").map(balance)

  private def applyItem(ledgerId: Byte, ste: SignedTxEntry): LedgerResult =
    // Height 20 is past bob's licence at 15, so bob pays from his balance here.
    ledger(LedgerItem(ledgerId, ste.txId, ste.toBytes), BlockId(20, 2), TxSeqApplied(ste.txId, Seq.empty))

  @Test
  def payTollFromBalanceByLicenceOrNotAtAll(): Unit = {
    assertEquals(100, balance("alice"))
    // 30 taken from 100 leaves 70, paid with balance.
    val paid = service.payToll("alice", 30, 5).dbRunSyncGet
    assertEquals((true, PaidWithBalance, 70L), (paid.success, paid.info, paid.newBalance))
    assertEquals(70, balance("alice"))
    // The licence still covers height 15. At 16, bob's 3 cannot pay 30, and his balance stays 3.
    assertEquals(PaidWithLicense, service.payToll("bob", 30, 15).dbRunSyncGet.info)
    assertEquals(BalanceTooLow, service.payToll("bob", 30, 16).dbRunSyncGet.info)
    assertEquals(3, balance("bob"))
    // At height 9, carol is banned and keeps 50. From height 10 on, she pays normally.
    val banned = service.payToll("carol", 1, 9).dbRunSyncGet
    assertEquals((false, CurrentlyBanned, 50L), (banned.success, banned.info, banned.newBalance))
    assertEquals(PaidWithBalance, service.payToll("carol", 1, 10).dbRunSyncGet.info)
  }

  @Test
  def transferGivesEveryRecipientTheFullAmount(): Unit = {
    // alice gives bob 10, then 5 each to bob and carol: every recipient gets the full 5, and alice
    // pays 10 for them, ending at 80, 18 and 55.
    service.transfer("alice", "bob", 10).dbRunSyncGet
    val many = service.transferToMany("alice", Seq("bob", "carol"), 5).dbRunSyncGet
    assertEquals(Seq("bob", "carol"), many.recipientsOpt.get.recipients)
    assertEquals(Seq(80L, 18L, 55L), balances)

    // An unknown recipient, a repeated recipient, and bob's 18 short of the 20 needed are each
    // refused, with no balance changed.
    assertTrue(service.transfer("alice", "dave", 1).dbRunSync.isFailure)
    assertTrue(service.transferToMany("alice", Seq("bob", "bob"), 1).dbRunSync.isFailure)
    assertTrue(service.transferToMany("bob", Seq("alice", "carol"), 10).dbRunSync.isFailure)
    assertEquals(Seq(80L, 18L, 55L), balances)
    // alice may list herself: she pays 20 and gets 10 back, so 80 becomes 70 and bob 28.
    service.transferToMany("alice", Seq("alice", "bob"), 10).dbRunSyncGet
    assertEquals(Seq(70L, 28L, 55L), balances)
  }

  @Test
  def coinbaseCreditsEveryQuorumMember(): Unit = {
    // Coinbase at height 20 credits 7 to each of alice and bob: 107 and 10.
    val item = ledger.coinbase(20, tollLedgerId.id).get
    val applied = ledger(item, BlockId(20, 1), TxSeqApplied(item.txId, Seq.empty)).right.get.asInstanceOf[TxSeqApplied]
    val Seq(coinbase: CoinbaseTollLedgerTxApplied) = applied.results
    assertTrue(coinbase.isTxIdSame(item.txId))
    assertEquals((Set("alice", "bob"), 7L), (coinbase.recps.toSet, coinbase.amount))
    assertEquals(Seq(107L, 10L, 50L), balances)
  }

  @Test
  def anotherLedgersSignedItemPaysTheToll(): Unit = {
    // An item of another ledger, here 3, only costs its signer the toll: alice drops by 5 and bob
    // gets nothing.
    assertTrue(applyItem(3, signed(Transfer(Seq("bob"), 1), alice)).isRight)
    assertEquals(Seq(95L, 3L, 50L), balances)
  }

  @Test
  def ownLedgersTransferPaysTheTollAndMovesTheAmount(): Unit = {
    // In the toll ledger's own id, alice pays the toll of 5 plus 10 to each of two recipients: 100
    // - 5 - 20 = 75, bob 13, carol 60.
    assertTrue(applyItem(tollLedgerId.id, signed(Transfer(Seq("bob", "carol"), 10), alice)).isRight)
    assertEquals(Seq(75L, 13L, 60L), balances)
  }

  @Test
  def refusedForTooLittleBalanceABadSignatureOrAnUnknownAccount(): Unit = {
    val tx = Transfer(Seq("alice"), 1)
    // bob's 3 cannot cover the toll of 5, in either ledger.
    assertEquals(Some(BalanceTooLow.toString), applyItem(3, signed(tx, bob)).left.toOption.map(_.code))
    assertEquals(Some(BalanceTooLow.toString), applyItem(tollLedgerId.id, signed(tx, bob)).left.toOption.map(_.code))
    assertTrue(applyItem(3, signedByCarolAsAlice(tx)).isLeft)
    // dave has no account, so his item is refused.
    assertTrue(applyItem(3, signed(tx, new NodeIdentity("dave", alice.tag, keyFactory.createNodeVerifier()))).isLeft)
    // 5 toll plus 48 to each of two is 101, more than alice's 100.
    assertTrue(applyItem(tollLedgerId.id, signed(Transfer(Seq("bob", "carol"), 48), alice)).isLeft)
    assertEquals(Seq(100L, 3L, 50L), balances)
  }

  @Test
  def validateAcceptsASignedTxAndRefusesAWrongSignature(): Unit = {
    val tx = Transfer(Seq("bob"), 1)
    // validate accepts alice's real signature and refuses carol's relabelled one.
    assertTrue(ledger.validate(LedgerId(3), signed(tx, alice), 2).dbRunSync.isSuccess)
    assertTrue(ledger.validate(LedgerId(3), signedByCarolAsAlice(tx), 2).dbRunSync.isFailure)
  }
}
