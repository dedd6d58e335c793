/*
 * Defines the contract every quorum change policy meets. Each policy reports its type and name,
 * and decides from each member's optional signature result whether adding or removing a member is
 * approved.
 */
package sss.openstar.quorumledger

import sss.openstar.UniqueNodeIdentifier
import sss.openstar.quorumledger.QuorumPolicyChange.QuorumPolicyChangeType.QuorumPolicyChangeType

abstract class QuorumPolicyChange {
  val quorumPolicyChangeType: QuorumPolicyChangeType

  def isRemovePolicySatisfied(memberToBeRemoved: UniqueNodeIdentifier,
                        quorumMembersWithSigs: Map[UniqueNodeIdentifier, Option[Boolean]]): Boolean

  def isAddPolicySatisfied(memberToBeAdded: UniqueNodeIdentifier,
                        quorumMembersWithSigs: Map[UniqueNodeIdentifier, Option[Boolean]]): Boolean

  val name: QuorumPolicyChangeType

}

object QuorumPolicyChange {

  object QuorumPolicyChangeType extends Enumeration {
    type QuorumPolicyChangeType = Value
    /**
     * The string given to Value is what toString returns and what QuorumPolicyChangeType.withName
     * looks up.
     */
    val AllOthersMustSign: QuorumPolicyChangeType = Value("AllOthersMustSign")
  }

}
