package sss

package object openstar {

  type UniqueNodeIdentifier = String

  /** Marks a result that is also published to the node's event bus. */
  trait BusEvent

  /** Marks the currency a balance ledger's amounts are in. */
  trait Currency
}
