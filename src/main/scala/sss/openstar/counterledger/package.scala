/*
 * Gives the counter ledger its three tx types and their byte form. A tx is written as a leading
 * code byte followed by its fields. toCounterLedgerTx dispatches on that first byte to rebuild the
 * tx.
 */
package sss.openstar

import java.security.SecureRandom

import sss.ancillary.Serialize._
import sss.openstar.ledger.{LedgerId, TxApplied, TxId}

package object counterledger {

  /** The leading byte of a tx's bytes names its type. */
  private[counterledger] val FailOnTheseNodesCode: Byte = 1
  private[counterledger] val IncrementFailureCode: Byte = 2
  private[counterledger] val PrintoutCode: Byte = 3

  sealed trait CounterLedgerTx

  case class FailOnTheseNodes(nodes: Seq[UniqueNodeIdentifier]) extends CounterLedgerTx

  /**
   * The default draws a fresh random Long for each instance, so two IncrementFailure txs differ in
   * bytes and therefore in txId.
   */
  case class IncrementFailure(uniqueMessage: Long = SecureRandom.getInstanceStrong.nextLong()) extends CounterLedgerTx

  class Printout extends CounterLedgerTx

  case class CounterTxApplied(txId: TxId, ledgerId: LedgerId) extends TxApplied

  implicit class CounterLedgerTxToBytes(tx: CounterLedgerTx) {
    def toBytes: Array[Byte] = tx match {
      // Example: FailOnTheseNodes(Seq("bob")) becomes byte 1 followed by a one-element sequence of
      // serialized strings.
      case FailOnTheseNodes(nodes) => FailOnTheseNodesCode ++ SequenceSerializer(nodes map StringSerializer)
      case IncrementFailure(uniqueMessage) => IncrementFailureCode ++ uniqueMessage
      // A Printout has no fields, so its bytes are the single code byte 3.
      case _: Printout => PrintoutCode.toBytes
    }
  }

  implicit class CounterLedgerFromBytes(bytes: Array[Byte]) {
    /**
     * An empty array fails on head, and a leading byte other than 1, 2 or 3 raises a MatchError.
     */
    def toCounterLedgerTx: CounterLedgerTx = bytes.head match {
      case FailOnTheseNodesCode => FailOnTheseNodes(bytes.tail.extract(SequenceDeSerialize(_.extract(StringDeSerialize))))
      case IncrementFailureCode => IncrementFailure(bytes.tail.extract(LongDeSerialize))
      case PrintoutCode => new Printout
    }
  }
}
