/*
 * Keeps one chain's quorum candidates as one row per node identifier in a database table named
 * from the chain id. Each change is built as a FutureTx, and the synchronous wrappers run it and
 * return the candidate set read afterwards. A checkpoint copies the table to a snapshot named by
 * height and hashes its rows in identifier order. importState replaces the live table with such a
 * snapshot. Both drop the primary key before copying and add it back afterwards.
 */
package sss.openstar.quorumledger

import java.sql.SQLIntegrityConstraintViolationException

import sss.ancillary.Logging
import sss.db._
import sss.db.ops.DbOps._
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.chains.Chains.GlobalChainIdMask
import sss.openstar.hash.Digest32
import sss.openstar.util.StringCheck.{SimpleTag, toSimpleTag}
import sss.openstar.schemamigration.SqlSchemaNames.ColumnNames.identityCol
import sss.openstar.schemamigration.SqlSchemaNames.TaggedTableNames
import sss.openstar.util.TableCopy

import sss.openstar.util.HashUtils
import scala.util.Try

trait QuorumServiceQuery {

  def candidates(): Set[UniqueNodeIdentifier]

}

object QuorumService {

  def quorumService(uniqueChainId: GlobalChainIdMask)(implicit db:Db): QuorumService =
    new QuorumService(uniqueChainId)

  def create(uniqueChainId: GlobalChainIdMask, owners:UniqueNodeIdentifier*)(implicit db:Db): QuorumService = {

    val result = new QuorumService(uniqueChainId)
    // Owners are added one at a time, so a repeated owner is logged by addFTx and skipped rather
    // than failing create.
    owners.foreach(newCandidate => result.add(newCandidate))
    result
  }
}
class QuorumService private[quorumledger](private[quorumledger] val uniqueChainId: GlobalChainIdMask
                                 )(implicit db:Db) extends QuorumServiceQuery with Logging with TableCopy {

  val taggedTableNames = new TaggedTableNames(uniqueChainId.toString)

  private lazy val currentStateTableName = taggedTableNames.quorumTableName
  private lazy val table = db.table(currentStateTableName)

  /**
   * This primary key on the identity column is what makes a duplicate insert raise the integrity
   * violation that addFTx recovers from.
   */
  private lazy val idPkSql = s"CONSTRAINT ${currentStateTableName}_pk PRIMARY KEY($identityCol)"
  private lazy val addIdPkSql =s"ALTER TABLE $currentStateTableName ADD $idPkSql"
  private lazy val dropIdPkSql =s"ALTER TABLE $currentStateTableName DROP CONSTRAINT ${currentStateTableName}_pk"

  def candidatesFTx(): FutureTx[Set[UniqueNodeIdentifier]] = {
    table.map(r => r.string(identityCol)).map(_.toSet)
  }

  override def candidates(): Set[UniqueNodeIdentifier] = {
    candidatesFTx().dbRunSyncGet
  }

  def add(newCandidate: UniqueNodeIdentifier): Set[UniqueNodeIdentifier] = {
    addFTx(newCandidate).dbRunSyncGet
  }

  private[quorumledger] def addFTx(newCandidate: UniqueNodeIdentifier): FutureTx[Set[UniqueNodeIdentifier]] = {
    ((for {
      _ <- table.persist(Map(identityCol -> newCandidate))
      quorum <- candidatesFTx()
    } yield quorum) recoverWithDb  {
      case e: SQLIntegrityConstraintViolationException =>
        log.warn("Cannot add existing member as newMember. {}", newCandidate)
        candidatesFTx()
    })
  }

  def remove(candidate: UniqueNodeIdentifier):  Set[UniqueNodeIdentifier]= {
    removeFTx(candidate).dbRunSyncGet
  }

  private[quorumledger] def removeFTx(candidate: UniqueNodeIdentifier): FutureTx[Set[UniqueNodeIdentifier]] = {
    for {
      deleted <- table.delete(where(identityCol -> candidate))
      // With the primary key in place at most one row can match, so removing an absent candidate
      // deletes 0 and still returns the current set.
      _ = require(deleted == 1 || deleted == 0, s"$deleted rows deleted from quorum ledger $uniqueChainId, should only be 0 or 1")
      result <- candidatesFTx()
    } yield result
  }

  /**
   * Snapshots for different heights get separate tables because the tag from the height is
   * appended to the live table name.
   */
  private def createSnapshotTableName(tag:SimpleTag): String =
    s"${currentStateTableName}_$tag"

  def importState(height: Long): Try[Unit] = {
    val tableToImport = createSnapshotTableName(toSimpleTag(height))
    (for {
      _ <- db.executeSql(dropIdPkSql)
      _ <- replaceTable(currentStateTableName, tableToImport)
      _ <- db.executeSql(addIdPkSql)
    } yield ()).dbRunSync
  }

  def createCheckpoint(height: Long): Try[Digest32] = {
    val snapshotName = createSnapshotTableName(toSimpleTag(height))
    (for {
      _ <- db.executeSql(dropIdPkSql)
      _ <- copyTable(currentStateTableName, snapshotName)
      _ <- db.executeSql(addIdPkSql)
    } yield snapshotName).dbRunSync flatMap (name => {
      // Reading in ascending identifier order makes the digest independent of insertion order, so
      // equal candidate sets hash equally.
      val newTable = db.select(s"SELECT $identityCol FROM $name order by $identityCol ASC")
      val function: Row => Array[Byte] = row => {
        import sss.db.RowSerializer.RowToBytes
        RowToBytes(row).toBytes(newTable.columnsMetaInfo)
      }
      HashUtils(pageGenerator(newTable, function, Seq.empty)(_, _))
    })
  }

  /**
   * Only the snapshot table for that height is dropped; the live candidate table is left as it is.
   */
  def deleteCheckpoint(height: Long): Try[Unit] = {
    val name = createSnapshotTableName(toSimpleTag(height))
    db.executeSql(s"DROP TABLE $name;").dbRunSync.map(_ => ())
  }
}
