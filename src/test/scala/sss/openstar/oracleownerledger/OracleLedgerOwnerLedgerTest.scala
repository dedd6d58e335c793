/*
 * Checks the oracle owner ledger, which records which identities own each ledger id. setOwners
 * only writes a ledger without owners. A signed OracleClaim takes an unclaimed ledger, after which
 * only a current owner may replace the owners, within a limit on owned ledgers. The companion's
 * identities, account lookup, signing helper and ledger factory are also imported by the balance,
 * system and toll ledger tests.
 */
package sss.openstar.oracleownerledger

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.db.{Db, FutureTx}
import sss.db.ops.DbOps.DbRunOps
import sss.openstar.account.{KeyFactory, NodeIdTag, NodeIdentity, Ops}
import sss.openstar.balanceledger.OracleBalanceLedger.OracleBalanceLedgerContext
import sss.openstar.common.block.BlockId
import sss.openstar.contract.FindPublicKeyAccFTxOpt
import sss.openstar.identityledger.DefaultIdentifier
import sss.openstar.ledger._
import sss.openstar.schemamigration.SchemaMigration
import sss.openstar.systemledger.SystemLedger

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration

/** Owners and their keys, as a node joins the oracle owner ledger; also used by the system ledger's test. */
object OracleLedgerOwnerLedgerTest {
  val keyFactory = new KeyFactory
  /**
   * Each identity has its own key from the one KeyFactory, under the tag defaultTag.
   */
  val Seq(alice, bob, carol) = Seq("alice", "bob", "carol").map(new NodeIdentity(_, "defaultTag", keyFactory.createNodeVerifier()))
  /**
   * Finds an account only when both id and tag match, and answers with its default verifier. Any
   * other pair gives None.
   */
  val accounts: FindPublicKeyAccFTxOpt = (id, tag) =>
    FutureTx.unit(Seq(alice, bob, carol).find(n => NodeIdTag(n.id, n.tag) == NodeIdTag(id, tag)).map(_.defaultNodeVerifier))

  /** Creates the shared tables too, so once per database. */
  def oracleLedger(implicit db: Db): OracleLedgerOwnerLedger = oracleLedger(10)

  /**
   * The ledger itself is LedgerId(5). It must be built after the global tables it writes to exist.
   */
  def oracleLedger(maxAllowedLedgers: Int)(implicit db: Db): OracleLedgerOwnerLedger = {
    SchemaMigration.createGlobalTables.dbRunSyncGet
    new OracleLedgerOwnerLedger(new DefaultIdentifier, accounts, 3, maxAllowedLedgers, keyFactory)(db, LedgerId(5))
  }

  /**
   * One database and ledger are shared by every test method here, so each test uses its own ledger
   * ids (20, 21) to keep them apart.
   */
  implicit val db: Db = Db.inMemory("oracleLedgerOwnerLedgerTest")
  private val ledger = oracleLedger

  /**
   * Wraps a single signature from SystemLedger.createSig over txId into the entry's TxSig.
   */
  def signed(txBytes: Array[Byte], txId: TxId, signer: NodeIdentity): SignedTxEntry =
    SignedTxEntry(txBytes, Ops.MakeTxSigArys(Seq(Await.result(SystemLedger.createSig(signer, txId), Duration.Inf))).txSig)
}

class OracleLedgerOwnerLedgerTest {

  import OracleLedgerOwnerLedgerTest._

  private def owners(ledgerId: Byte): Seq[String] = ledger.lookup(LedgerId(ledgerId)).dbRunSyncGet

  private def claim(claim: OracleClaim, signer: NodeIdentity, ledger: OracleLedgerOwnerLedger = ledger): LedgerResult =
    // Applies the claim at height 2, signed by signer. The target ledger defaults to the shared
    // one.
    ledger(LedgerItem(ledger.ledgerId, claim.txId, signed(claim.toBytes, claim.txId, signer).toBytes), BlockId(2, 1), null)

  @Test
  def setOwnersOnlyOnALedgerWithoutOwners(): Unit = {
    // setOwners returns the owners it set. A second call for the now-owned ledger 20 fails and
    // leaves them as they were.
    assertEquals(Seq("alice", "bob"), ledger.setOwners(Seq("alice", "bob"), LedgerId(20)).get)
    assertTrue(ledger.setOwners(Seq("carol"), LedgerId(20)).isFailure)
    assertEquals(Seq("alice", "bob"), owners(20))

    // The context built for height 3 carries that height and reads owners through to the ledger's
    // table.
    val context = ledger.ledgerContext(BlockId(3, 1)).asInstanceOf[OracleBalanceLedgerContext]
    assertEquals(3, context.blockHeight)
    assertEquals(Seq("alice", "bob"), context.ownersLookup(LedgerId(20)).dbRunSyncGet)
  }

  @Test
  def claimsTakeAnUnclaimedLedgerThenOnlyOwnersReplaceItsOwners(): Unit = {
    val first = OracleClaim(LedgerId(21), "alice", Seq("bob"))
    // On an unclaimed ledger, the claimer comes first in the new owners, followed by the ones
    // listed.
    val Right(applied: OracleOwnerLedgerTxApplied) = claim(first, alice)
    assertArrayEquals(first.txId, applied.txId)
    assertEquals((LedgerId(21), Seq("alice", "bob")), (applied.changedLedgerId, applied.updatedOwners))

    // bob, now an owner, replaces the whole list with himself and carol, which drops alice.
    assertTrue(claim(OracleClaim(LedgerId(21), "bob", Seq("carol")), bob).isRight)
    assertEquals(Seq("bob", "carol"), owners(21))

    assertTrue(claim(OracleClaim(LedgerId(21), "alice", Nil), alice).isLeft, "no longer an owner")
    assertTrue(claim(OracleClaim(LedgerId(21), "bob", Nil), carol).isLeft, "signed with another key")
    // bob plus three listed names is refused as too many.
    assertTrue(claim(OracleClaim(LedgerId(21), "bob", Seq("alice", "carol", "dave")), bob).isLeft, "too many owners")
    assertTrue(claim(OracleClaim(LedgerId(21), "bob", Seq("Carol!")), bob).isLeft, "invalid identifier")
    // None of the refused claims changed the owners.
    assertEquals(Seq("bob", "carol"), owners(21))
  }

  @Test
  def noMoreThanMaxAllowedLedgersHaveOwners(): Unit = {
    // Its own database, so the three owned ledgers counted here are the only ones.
    val limited = oracleLedger(3)(Db.inMemory("oracleLedgerOwnerLedgerLimitTest"))
    (1 to 3).foreach(id => assertTrue(limited.setOwners(Seq("alice"), LedgerId(id.toByte)).isSuccess))

    // A fourth unowned ledger is refused once 3 have owners, and the message names the limit.
    val Left(refused) = claim(OracleClaim(LedgerId(4), "alice", Nil), alice, limited)
    assertTrue(refused.msg.contains("max allowed ledger owners reached 3"), refused.msg)
    assertTrue(limited.setOwners(Seq("alice"), LedgerId(4)).isFailure)
    // The limit only blocks new ledgers: claims on ledger 3, already owned, still apply.
    assertTrue(claim(OracleClaim(LedgerId(3), "alice", Seq("bob")), alice, limited).isRight, "an owned ledger still passes")
  }
}
