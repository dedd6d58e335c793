/*
 * Applies the all-others-must-sign quorum change policy. A change passes only when each counted
 * member's entry is Some(true); None or Some(false) blocks it. For a removal, the departing
 * member's entry is left out, while for an addition every entry in the map counts.
 */
package sss.openstar.quorumledger

import sss.openstar.UniqueNodeIdentifier

class AllAgreeQuorumChangePolicy extends QuorumPolicyChange {

  override val quorumPolicyChangeType: QuorumPolicyChange.QuorumPolicyChangeType.QuorumPolicyChangeType = QuorumPolicyChange.QuorumPolicyChangeType.AllOthersMustSign

  // The member being removed does not need to sign its own removal
  override def isRemovePolicySatisfied(memberToBeRemoved: UniqueNodeIdentifier,
                                       quorumMembersWithSigs:
                                        Map[UniqueNodeIdentifier, Option[Boolean]]): Boolean = {
      // Example: with {A -> Some(true), B -> None}, removing B passes but adding C fails. An empty
      // map passes both checks, because forall over no entries is true.
      quorumMembersWithSigs
      .filterNot(_._1 == memberToBeRemoved)
      .forall(tup => tup._2.contains(true))
  }

  override def isAddPolicySatisfied(memberToBeAdded: UniqueNodeIdentifier,
                                    quorumMembersWithSigs:
                                    Map[UniqueNodeIdentifier, Option[Boolean]]): Boolean = {
    quorumMembersWithSigs.forall(tup => tup._2.contains(true))

  }

  override val name: QuorumPolicyChange.QuorumPolicyChangeType.QuorumPolicyChangeType = QuorumPolicyChange.QuorumPolicyChangeType.AllOthersMustSign
}
