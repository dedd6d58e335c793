/*
 * Holds the context an oracle balance ledger's txs are checked against: the block height, a lookup
 * of the identities that own a ledger, a lookup of an identity's account key under a tag, and a
 * key factory.
 */
package sss.openstar.balanceledger

import sss.db.FutureTx
import sss.openstar.account.KeyFactory
import sss.openstar.contract.{FindPublicKeyAccFTxOpt, LedgerContext}
import sss.openstar.ledger.LedgerId

object OracleBalanceLedger {

  /** The identities that own a ledger. */
  type OracleLedgerOwnerLookupFTx = LedgerId => FutureTx[Seq[String]]

  case class OracleBalanceLedgerContext(blockHeight: Long,
                                        ownersLookup: OracleLedgerOwnerLookupFTx,
                                        findAccountOptFTx: FindPublicKeyAccFTxOpt,
                                        keyFactory: KeyFactory) extends LedgerContext
}
