/*
 * Checks the per-chain quorum membership service: adding and removing members, hashing members
 * into checkpoints, and restoring them from a checkpoint. It also checks the all-agree change
 * policy. Each chain keeps its members in its own quorum_<chainId> table.
 */
package sss.openstar.quorumledger

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.db.Db
import sss.db.ops.DbOps.DbRunOps
import sss.openstar.schemamigration.SchemaMigration

/**
 * Tables for chains 1 to 4 are made once in one shared database. Each test uses its own chains so
 * their members do not mix.
 */
object QuorumServiceTest {
  implicit val db: Db = Db.inMemory("quorumServiceTest")
  (1 to 4).foreach(chainId => SchemaMigration.createTaggedTables(chainId.toString).dbRunSyncGet)
}

class QuorumServiceTest {

  import QuorumServiceTest.db

  @Test
  def membersAreAddedOnceAndRemovedPerChain(): Unit = {
    // The repeated alice is stored once.
    val chain1 = QuorumService.create(1, "alice", "bob", "alice")
    val chain2 = QuorumService.create(2, "carol")

    // add returns the full member set afterwards. Adding dave again changes nothing, and the table
    // keeps 3 rows, with no duplicate.
    assertEquals(Set("alice", "bob", "dave"), chain1.add("dave"))
    assertEquals(Set("alice", "bob", "dave"), chain1.add("dave"))
    assertEquals(3L, db.table("quorum_1").count().dbRunSyncGet)
    // Removing a member who is already gone returns the same set without failing.
    assertEquals(Set("alice", "dave"), chain1.remove("bob"))
    assertEquals(Set("alice", "dave"), chain1.remove("bob"))
    assertEquals(Set("alice", "dave"), chain1.candidates())
    assertEquals(Set("carol"), chain2.candidates())
  }

  @Test
  def checkpointsHashMembersAndRestoreThem(): Unit = {
    // Chains 3 and 4 hold the same members, inserted in different orders.
    val chain3 = QuorumService.create(3, "carol", "alice", "bob")
    val chain4 = QuorumService.create(4, "alice", "bob", "carol")

    val digest = chain3.createCheckpoint(10).get.digest
    // Equal digests at height 10 show that the checkpoint hash does not depend on insertion order.
    assertArrayEquals(digest, chain4.createCheckpoint(10).get.digest)

    chain3.add("dave")
    chain3.remove("alice")
    assertFalse(digest sameElements chain3.createCheckpoint(11).get.digest)

    // Restoring checkpoint 10 undoes adding dave and removing alice.
    assertTrue(chain3.importState(10).isSuccess)
    assertEquals(Set("alice", "bob", "carol"), chain3.candidates())
    assertEquals(Set("alice", "bob", "carol"), chain3.add("bob"))

    assertTrue(chain3.deleteCheckpoint(10).isSuccess)
    // Once the checkpoint is deleted, it can no longer be imported.
    assertTrue(chain3.importState(10).isFailure)
  }

  @Test
  def allMustAgreeToAddButNotTheRemovedMember(): Unit = {
    // Each vote is Some(true), Some(false), or None for no answer.
    val policy = new AllAgreeQuorumChangePolicy
    val signed = Map("alice" -> Some(true), "bob" -> Some(true))

    // Adding needs a Some(true) from every member, so None or Some(false) from bob blocks it.
    assertTrue(policy.isAddPolicySatisfied("carol", signed))
    assertFalse(policy.isAddPolicySatisfied("carol", signed + ("bob" -> None)))
    assertFalse(policy.isAddPolicySatisfied("carol", signed + ("bob" -> Some(false))))
    // When removing bob, bob's own vote is not needed, but it still blocks the removal of someone
    // else.
    assertTrue(policy.isRemovePolicySatisfied("bob", signed + ("bob" -> None)))
    assertFalse(policy.isRemovePolicySatisfied("alice", signed + ("bob" -> None)))
  }
}
