package sss.openstar

import sss.db.FutureTx
import sss.openstar.account.NodeVerifier

package object contract {

  /** Finds the key of an identity's account under a tag, or None. */
  type FindPublicKeyAccFTxOpt = (UniqueNodeIdentifier, String) => FutureTx[Option[NodeVerifier]]

  type FindPublicKeyAccOpt = (UniqueNodeIdentifier, String) => Option[NodeVerifier]

  /** What a ledger's txs are checked against at one block height. */
  trait LedgerContext

  /** The signature seqs of a tx, one per input. */
  type SeqSignatures = Seq[Seq[Array[Byte]]]

  /** How an input unlocks the output it spends. */
  trait Decumbrance

  /** Unlocks no stored output: the input of a coinbase mint. */
  case class NullDecumbrance() extends Decumbrance
}
