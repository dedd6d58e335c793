package sss.openstar.schemamigration

import sss.openstar.schemamigration.dynamic.GlobalTableNameTag

object SqlSchemaNames {

  object ColumnNames {
    val idCol = "id"
    val successCol = "success"
    val failureCol = "failure"
    val identityCol = "identity"
  }

  class TaggedTableNames(tag: String) {

    def this()(implicit globalTableNameTag: GlobalTableNameTag) = this(globalTableNameTag.tag)

    val counterLedgerTableName = s"counter_ledger_$tag"
    val successViewName = s"counter_success_$tag"
    val failureViewName = s"counter_failure_$tag"
    val quorumTableName = s"quorum_$tag"
  }
}
