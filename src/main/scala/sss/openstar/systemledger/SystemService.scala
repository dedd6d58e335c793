/*
 * Stores system update proposals and, in a second table, the nodes that have acknowledged
 * preparing for each one, linked through the proposal row's id. Package-private operations return
 * FutureTx so callers can compose several steps into one transaction, while the public query
 * methods wrap their FutureTx counterparts and run them with dbRun. Callers name a proposal by its
 * unique update identifier, and linkId turns that into the row id stored in the acknowledgement
 * table. Listing walks proposals in ascending id order, optionally starting after a named
 * proposal.
 */
package sss.openstar.systemledger

import java.sql.SQLIntegrityConstraintViolationException

import sss.db.{Db, FutureTx, Row, where}
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.hash.Digest32
import sss.openstar.schemamigration.SqlSchemaNames

import scala.concurrent.Future

object SystemService {

  import sss.db._

  object UpdateProposal {
    /**
     * Builds a proposal from a notification-table row, reading each field from its named column.
     */
    def apply(row: Row): UpdateProposal = {
      import SqlSchemaNames.ColumnNames._
      import row._
      UpdateProposal(
        string(proposerCol),
        string(updateIdentifierCol),
        string(downloadUrlCol),
        new Digest32(arrayByte(digestCol)),
        long(maxHeightPreUpdateCol),
        boolean(updatePrepCompleteCol)
      )
    }
  }

  /**
   * The constructor is package-private, so code outside the package gets proposals only from rows
   * read by this service.
   */
  case class UpdateProposal private[systemledger] (proposingNodeId: UniqueNodeIdentifier,
                                                   uniqueUpdateIdentifier: String,
                                                   url: String,
                                                   checksum: Digest32,
                                                   //Applies from start of block specified by height
                                                   requiredFromBlockHeight: Long,
                                                   updatePreparationComplete: Boolean)

}

trait SystemServiceQuery {
  def isUpdatePreparationComplete(uniqueUpdateId: String): Future[Boolean]
  def getSignatories(uniqueUpdateId: String): Future[Seq[String]]
  def listProposals(): Future[Seq[SystemService.UpdateProposal]]
  def nextProposal(uniqueUpdateId: String): Future[Option[SystemService.UpdateProposal]]
}

class SystemService(implicit db: Db) extends SystemServiceQuery {

  import SqlSchemaNames._
  import SystemService._
  import sss.db.ops.DbOps._

  private lazy val notificationTable = db.table(TableNames.systemUpdateNotificationTableName)
  private lazy val updateAckTable = db.table(TableNames.createSystemUpdatePreparationTableName)

  private [systemledger] def addUpdateProposal(nodeId: UniqueNodeIdentifier,
                                               uniqueIdentifier: String,
                                               url: String,
                                               checksum: Digest32,
                                               blockHeight: Long): FutureTx[UpdateProposal] = {

    import SqlSchemaNames.ColumnNames._

    // The completion flag is not set here, so the returned proposal carries whatever the stored
    // row holds for it.
    notificationTable.insert(
      Map (
        proposerCol -> nodeId,
        maxHeightPreUpdateCol -> blockHeight,
        digestCol -> checksum.digest,
        downloadUrlCol -> url,
        updateIdentifierCol -> uniqueIdentifier
      )
    ).map ( row => UpdateProposal(row)) recoverWith {

      // A constraint violation on insert is rethrown as IllegalArgumentException; any other
      // failure passes through unchanged.
      case e: SQLIntegrityConstraintViolationException =>
        FutureTx.failed(new IllegalArgumentException(s"Proposal $uniqueIdentifier must already exist."))

      case e => FutureTx.failed(e)
    }
  }

  private [systemledger] def updateProposalRow(uniqueUpdateIdentifier: String): FutureTx[Row] = {
    import SqlSchemaNames.ColumnNames._
    // An unknown identifier fails the transaction rather than yielding None, so every method built
    // on this or linkId fails for a missing proposal.
    notificationTable.find(where(updateIdentifierCol -> uniqueUpdateIdentifier)) flatMap {
      case None => FutureTx.failed(new IllegalArgumentException(s"No proposal id '$uniqueUpdateIdentifier' exists"))
      case Some(row) => FutureTx.unit(row)
    }
  }

  private def linkId(uniqueUpdateIdentifier: String): FutureTx[Long] =
    updateProposalRow(uniqueUpdateIdentifier) map (_.id)

  private [systemledger] def deleteProposal(uniqueUpdateId: String): FutureTx[Boolean] = {
    import SqlSchemaNames.ColumnNames._
    // Acknowledgement rows pointing at the proposal are removed before the proposal row itself,
    // and the result is true only if exactly one proposal row was deleted.
    for {
      lnkId <- linkId(uniqueUpdateId)
      _ <- updateAckTable.delete(where(lnkCol -> lnkId))
      numDeleted <- notificationTable.delete(where(idCol -> lnkId))

    } yield numDeleted == 1
  }

  private[systemledger] def addPreparedNode(nodeId: UniqueNodeIdentifier, uniqueUpdateId: String): FutureTx[Seq[UniqueNodeIdentifier]] = {
    import SqlSchemaNames.ColumnNames._

    for {
      lnkId <- linkId(uniqueUpdateId)
      // After inserting, the query re-reads every acknowledgement for the proposal, so the result
      // includes this node and all earlier signers.
      _ <- updateAckTable.insert(Map(lnkCol -> lnkId, preparedNodeCol -> nodeId))
      prepared <- updateAckTable.filter(where(lnkCol -> lnkId))
        .map(_.map(_.string(preparedNodeCol)))
    } yield prepared
  }

  private[systemledger] def updatePreparationComplete(uniqueUpdateId: String): FutureTx[Unit] = {
    import SqlSchemaNames.ColumnNames._
    for {
      row <- updateProposalRow(uniqueUpdateId)
      // The whole row is written back with only the completion flag changed to true.
      _ <- notificationTable.updateRow(row.asMap + (updatePrepCompleteCol -> true))
    } yield ()
  }

  def isUpdatePreparationCompleteFTx(uniqueUpdateId: String): FutureTx[Boolean] = {
    import SqlSchemaNames.ColumnNames._
    for {
      row <- updateProposalRow(uniqueUpdateId)
    } yield row.boolean(updatePrepCompleteCol)
  }

  def getSignatoriesFTx(uniqueUpdateId: String): FutureTx[Seq[String]] = {
    import SqlSchemaNames.ColumnNames._

    for {
      lnkId <- linkId(uniqueUpdateId)
      // Returns an empty Seq when the proposal exists but no node has acknowledged it yet.
      prepared <-  updateAckTable.filter(where(lnkCol -> lnkId))
        .map(_.map(_.string(preparedNodeCol)))
    } yield prepared
  }

  override def isUpdatePreparationComplete(uniqueUpdateId: String): Future[Boolean] = {
    // dbRun executes the transaction and hands back a plain Future.
    isUpdatePreparationCompleteFTx(uniqueUpdateId).dbRun
  }

  override def getSignatories(uniqueUpdateId: String): Future[Seq[String]] = {
    getSignatoriesFTx(uniqueUpdateId).dbRun
  }

  private[systemledger] def listProposals(afterUniqueUpdateIdOpt: Option[String]): Future[Seq[UpdateProposal]] = {

    val startingIdFTx = afterUniqueUpdateIdOpt match {
      case Some(afterUniqueUpdateId) =>
        for {
          startingIdRowOpt <- notificationTable.find(where(ColumnNames.updateIdentifierCol -> afterUniqueUpdateId))
          // A missing start proposal throws inside the transaction, so the returned Future fails.
          startingId = startingIdRowOpt.map(_.id).getOrElse(throw new IllegalArgumentException(s"No such proposal id $afterUniqueUpdateIdOpt"))
        } yield startingId
      case None =>
        // With no start proposal, 0 is used, so every row with a positive id is listed.
        FutureTx.unit(0)
    }

    (for {
      startingId <- startingIdFTx
      // Only ids strictly greater than the start are returned, ascending: starting after the
      // proposal with id 3 gives ids 4, 5 and so on.
      res <- notificationTable
        .map (UpdateProposal(_),
          where(s"${ColumnNames.idCol} > ?", Seq()) using startingId orderAsc ColumnNames.idCol
        )
    } yield res).dbRun
  }

  override def nextProposal(afterThisProposalId: String): Future[Option[UpdateProposal]] = {
    // The next proposal is the first with a larger id, or None when the named one is the last; the
    // mapping runs on the database's execution context.
    listProposals(Some(afterThisProposalId)).map(_.headOption)(db.asyncRunContext.ec)
  }

  override def listProposals(): Future[Seq[UpdateProposal]] = {
    listProposals(None)
  }

}
