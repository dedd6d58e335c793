/*
 * Stores one ledger's unspent outputs, one row per output. Each row is keyed by ledger id, tx id
 * and output index, and holds the amount and the encumbrance bytes. Reads and deletes match the
 * full key, and balance sums only this ledger's rows.
 */
package sss.openstar.balanceledger.db

import sss.db._
import sss.openstar.balanceledger.{SingleIdentityEnc, TxIndex, TxOutput}
import sss.openstar.ledger.LedgerId
import sss.openstar.schemamigration.SqlSchemaNames.ColumnNames._
import sss.openstar.schemamigration.SqlSchemaNames.TaggedTableNames
import sss.openstar.schemamigration.dynamic.GlobalTableNameTag

/** The unspent outputs of one ledger, in the utxo table of the tag. */
case class UtxoDbStorage(ledgerId: LedgerId)(implicit db: Db, globalTableNameTag: GlobalTableNameTag) {

  private val table = db.table(new TaggedTableNames().utxoTableName)

  /**
   * All three key columns are matched, so get and delete reach only this ledger's row at that
   * index, even when other ledgers share the table.
   */
  private def at(txIndex: TxIndex): Where =
    where(ledgerIdCol -> ledgerId.id, txIdCol -> txIndex.txId, txIndexCol -> txIndex.index)

  def get(txIndex: TxIndex): FutureTx[Option[TxOutput]] =
    // An absent row gives None. A present row has its encumbrance rebuilt from the stored bytes by
    // SingleIdentityEnc.fromBytes.
    table.find(at(txIndex)) map (_ map (row =>
      TxOutput(row.long(amountCol), SingleIdentityEnc.fromBytes(row.arrayByte(encumbranceCol)))))

  def write(txIndex: TxIndex, out: TxOutput): FutureTx[Row] =
    table.insert(Map(ledgerIdCol -> ledgerId.id, txIdCol -> txIndex.txId, txIndexCol -> txIndex.index,
      amountCol -> out.amount, encumbranceCol -> out.encumbrance.toBytes))

  def delete(txIndex: TxIndex): FutureTx[Int] = table.delete(at(txIndex))

  /**
   * Loads every amount of this ledger and sums them in memory; with no rows the result is 0.
   */
  def balance: FutureTx[Long] = table.map(_.long(amountCol), where(ledgerIdCol -> ledgerId.id)) map (_.sum)
}
