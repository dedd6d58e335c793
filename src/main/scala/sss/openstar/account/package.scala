package sss.openstar

package object account {

  case class NodeIdTag(nodeId: UniqueNodeIdentifier, tag: String)

  /** Checks the signatures of one account; its signer and verifier come with the oracle and system ledgers. */
  trait NodeVerifier
}
