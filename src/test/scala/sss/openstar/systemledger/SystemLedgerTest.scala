/*
 * Checks the system ledger, where the owners of its ledger id propose system updates, acknowledge
 * that they are prepared and cancel proposals. It runs on a fresh database with alice and bob as
 * owners. Each tx is applied as a signed ledger item, and the results are read back through the
 * system service. It also checks each error code a refused tx gets.
 */
package sss.openstar.systemledger

import java.util.UUID

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.db.Db
import sss.db.ops.DbOps.DbRunOps
import sss.openstar.account.{NodeIdentity, Ops}
import sss.openstar.common.block.BlockId
import sss.openstar.hash.Digest32
import sss.openstar.ledger._
import sss.openstar.oracleownerledger.OracleLedgerOwnerLedgerTest._

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Future}

class SystemLedgerTest {

  /**
   * A random name gives each test instance a database of its own.
   */
  private implicit val db: Db = Db.inMemory(UUID.randomUUID().toString)
  private implicit val systemLedgerId: LedgerId = LedgerId(7)
  /**
   * oracleLedger creates the global tables, and setOwners makes alice and bob, not carol, the
   * owners of ledger 7.
   */
  private val owners = oracleLedger
  owners.setOwners(Seq("alice", "bob"), systemLedgerId).get

  private val service = new SystemService
  /**
   * Adapts the shared (id, tag) account lookup to take a NodeIdTag. Owners are read from the
   * oracle owner ledger.
   */
  private val ledger = new SystemLedger(service, nodeIdTag => accounts(nodeIdTag.nodeId, nodeIdTag.tag), owners.lookup)

  private def await[T](f: Future[T]): T = Await.result(f, Duration.Inf)

  /**
   * Items are applied at height 5 unless told otherwise.
   */
  private def applySigned(tx: SystemLedgerTx, signer: NodeIdentity, height: Long = 5): LedgerResult = {
    val ste = await(SystemLedger.toSignedSystemLedgerTxEntry(signer, tx))
    ledger(LedgerItem(systemLedgerId, tx.txId, ste.toBytes), BlockId(height, 1), null)
  }

  /**
   * Carries 5 and 100, and an all-ones 32-byte digest. Applying it at height 6 instead of 5 is
   * refused with ReplayAttackPrevention, and the stored proposal's requiredFromBlockHeight is 100.
   */
  private def notification(id: String) = UpdateNotification(5, 100, id, s"http://updates/$id", Digest32(Array.fill(32)(1)))

  @Test
  def everyOwnerPreparesAProposalThenItIsCancelled(): Unit = {
    val proposal = notification("v2")
    val ste = await(SystemLedger.toSignedSystemLedgerTxEntry(alice, proposal))
    // The signature is the third element of the entry's first signature list, after id and tag.
    assertTrue(alice.defaultNodeVerifier.verifier.verify(proposal.txId, scorex.crypto.signatures.Signature @@ ste.signatures.sigs.head(2)))

    val Right(added: SystemLedger.NewUpdateProposalTxApplied) = applySigned(proposal, alice)
    assertEquals(("alice", "v2", 100L, false), (added.proposal.proposingNodeId, added.proposal.uniqueUpdateIdentifier,
      added.proposal.requiredFromBlockHeight, added.proposal.updatePreparationComplete))

    // After alice alone, preparation is not yet complete. Once bob, the other owner, also acks,
    // performUpdate is true and the service records the update as prepared.
    val Right(aliceAck: SystemLedger.NewUpdateAckTxApplied) = applySigned(PreparedToUpdate(5, "v2"), alice)
    assertFalse(aliceAck.performUpdate)
    assertFalse(await(service.isUpdatePreparationComplete("v2")))
    val Right(bobAck: SystemLedger.NewUpdateAckTxApplied) = applySigned(PreparedToUpdate(5, "v2"), bob)
    assertTrue(bobAck.performUpdate)
    assertTrue(await(service.isUpdatePreparationComplete("v2")))
    // Signatories are listed in the order their acks came.
    assertEquals(Seq("alice", "bob"), await(service.getSignatories("v2")))

    // An owner's cancel removes the proposal from the list.
    assertTrue(applySigned(CancelUpdate(5, "v2"), bob).right.get.isInstanceOf[SystemLedger.CancelUpdateTxApplied])
    assertFalse(await(service.listProposals()).exists(_.uniqueUpdateIdentifier == "v2"))
  }

  @Test
  def proposalsAreListedInTheOrderTheyCame(): Unit = {
    Seq("q1", "q2").foreach(id => assertTrue(applySigned(notification(id), bob).isRight))
    assertEquals(Seq("q1", "q2"), await(service.listProposals()).map(_.uniqueUpdateIdentifier))
    // nextProposal gives the proposal after the one named, and None after the last.
    assertEquals(Some("q2"), await(service.nextProposal("q1")).map(_.uniqueUpdateIdentifier))
    assertEquals(None, await(service.nextProposal("q2")))
    // Asking about an unknown update fails rather than returning false.
    assertTrue(service.isUpdatePreparationCompleteFTx("none").dbRunSync.isFailure)
  }

  @Test
  def refusedTxsGiveTheirErrorCode(): Unit = {
    import SystemLedgerErrorCode._
    def code(result: LedgerResult) = result.left.get.code
    val tx = notification("refused")

    // Heights other than 5 trip the replay check.
    assertEquals(ReplayAttackPrevention.toString, code(applySigned(tx, alice, height = 6)))
    // carol is a known account but not an owner.
    assertEquals(NotOwner.toString, code(applySigned(tx, carol)))
    // alice exists, but not under otherTag.
    assertEquals(NoSuchUser.toString, code(applySigned(tx, new NodeIdentity("alice", "otherTag", alice.defaultNodeVerifier))))
    // Claims to be bob but is signed with carol's key.
    assertEquals(BadSignature.toString, code(applySigned(tx, new NodeIdentity("bob", bob.tag, carol.defaultNodeVerifier))))

    // A signature list holding only the id bytes is refused as badly formed.
    val badlyFormed = SignedTxEntry(tx.toBytes, Ops.MakeTxSigArys(Seq(Seq(alice.idBytes))).txSig)
    assertEquals(BadlyFormedSignature.toString, code(ledger(LedgerItem(systemLedgerId, tx.txId, badlyFormed.toBytes), BlockId(5, 1), null)))
    // None of the refused txs stored a proposal.
    assertTrue(await(service.listProposals()).forall(_.uniqueUpdateIdentifier != "refused"))
  }
}
