package sss.openstar.balanceledger

import sss.openstar.account.KeyFactory
import sss.openstar.contract.{FindPublicKeyAccFTxOpt, LedgerContext}

object CoinbaseBalanceLedger {

  /** The input of a coinbase mint, which no stored output backs. */
  case class CoinBaseInUtxoChange(txIndex: TxIndex) extends UtxoEvent

  case class CoinbaseBalanceLedgerContext(blockHeight: Long,
                                          accountOpt: FindPublicKeyAccFTxOpt,
                                          keyFactory: KeyFactory) extends LedgerContext
}
