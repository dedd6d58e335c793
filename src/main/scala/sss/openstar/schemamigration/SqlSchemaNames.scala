/*
 * Keeps the SQL names of columns, views and tables in one place, so schema migration, services and
 * tests build their SQL from the same strings. ColumnNames and TableNames are fixed and shared by
 * every chain. TaggedTableNames builds per-chain names by appending a tag, so one database can
 * hold the ledgers of several chains side by side.
 */
package sss.openstar.schemamigration

import sss.openstar.schemamigration.dynamic.GlobalTableNameTag

object SqlSchemaNames {

  object ColumnNames {
    val idCol = "id"
    val successCol = "success"
    val failureCol = "failure"
    val identityCol = "identity"
    val ledgerIdCol = "ledger_id"
    val oracleCol = "oracle"
    val proposerCol = "proposer"
    val updateIdentifierCol = "update_identifier"
    val downloadUrlCol = "download_url"
    val digestCol = "digest"
    val maxHeightPreUpdateCol = "max_height_pre_update"
    val updatePrepCompleteCol = "update_prep_complete"
    val lnkCol = "lnk"
    val preparedNodeCol = "prepared_node"
    val balanceCol = "balance"
    val disallowBeforeHeightCol = "disallow_before_height"
    val allowUntilHeightCol = "allow_until_height"
    val txIdCol = "tx_id"
    val txIndexCol = "tx_index"
    val amountCol = "amount"
    val encumbranceCol = "encumbrance"
  }

  /**
   * These tables are not tagged, so every chain in the database shares them.
   */
  object TableNames {
    val oracleOwnerTableName = "oracle_owner"
    val systemUpdateNotificationTableName = "system_update_notification"
    val createSystemUpdatePreparationTableName = "system_update_preparation"
    val identityTableName = "identity"
  }

  /**
   * The tag goes into each name as given, with no check. Tag "1" gives counter_ledger_1,
   * counter_success_1, counter_failure_1, quorum_1 and utxo_1. The auxiliary constructor takes the
   * tag from an implicit GlobalTableNameTag.
   */
  class TaggedTableNames(tag: String) {

    def this()(implicit globalTableNameTag: GlobalTableNameTag) = this(globalTableNameTag.tag)

    val counterLedgerTableName = s"counter_ledger_$tag"
    val successViewName = s"counter_success_$tag"
    val failureViewName = s"counter_failure_$tag"
    val quorumTableName = s"quorum_$tag"
    val utxoTableName = s"utxo_$tag"
  }
}
