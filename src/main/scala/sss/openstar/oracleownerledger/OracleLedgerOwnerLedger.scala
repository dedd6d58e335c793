/*
 * Records which oracle identifiers own each ledger id, in one table with a row per owner and
 * ledger pair. Owners are set either directly through setOwners, which only works while a ledger
 * has none, or by applying a signed OracleClaim transaction through applyFTx. A claim is checked
 * for identifier validity and count limits, then for a signature from the instigating owner over
 * the transaction id, before old rows are replaced. The lookup function and ledgerContext hand the
 * same owner query to the balance ledger.
 */
package sss.openstar.oracleownerledger

import java.nio.charset.StandardCharsets

import sss.ancillary.Logging
import sss.db._
import sss.db.ops.DbOps.DbRunOps
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.account.KeyFactory
import sss.openstar.balanceledger.OracleBalanceLedger.{OracleBalanceLedgerContext, OracleLedgerOwnerLookupFTx}
import sss.openstar.common.block.BlockId
import sss.openstar.contract.{FindPublicKeyAccFTxOpt, FindPublicKeyAccOpt}
import sss.openstar.identityledger.Identifier
import sss.openstar.contract.LedgerContext
import sss.openstar.hash.Digest32
import sss.openstar.ledger._
import sss.openstar.ledger.LedgerOps.TryLedgerResultToTryApplied
import sss.openstar.schemamigration.SqlSchemaNames.ColumnNames
import sss.openstar.schemamigration.SqlSchemaNames.TableNames

import scala.util.{Failure, Success, Try}

class OracleLedgerOwnerLedger(identifier: Identifier,
                              findAccountOptFTx: FindPublicKeyAccFTxOpt,
                              maxAllowedOwnersPerLedger: Int,
                              maxAllowedLedgers: Int,
                              keyFactory: KeyFactory)
                             (implicit db: Db,
                              val ledgerId: LedgerId) extends Ledger
                              with Logging {

  import ColumnNames._

  private val table = db.table(TableNames.oracleOwnerTableName)
  /**
   * Runs the transactional account lookup to completion on each call, blocking until the database
   * returns.
   */
  lazy val findPublicKeyAccOpt: FindPublicKeyAccOpt = findAccountOptFTx(_, _).dbRunSyncGet

  /**
   * Yields the oracle column of every row for the ledger id, so an unclaimed ledger gives an empty
   * sequence.
   */
  def getOwnersFTx(ledgerId: LedgerId): FutureTx[Seq[String]] =
    table.filter(where(ledgerIdCol -> ledgerId.id)).map(_.map(_.string(oracleCol)))

  /**
   * Limit failures thrown before the plan runs, and the require inside it, both end up as a
   * Failure from the surrounding Try.
   */
  def setOwners(owners: Seq[UniqueNodeIdentifier], ledgerId: LedgerId): Try[Seq[String]] = Try {

    validateMaxOwnersOrThrow(owners)

    val plan: FutureTx[Seq[String]] = for {
      currentOwners <- getOwnersFTx(ledgerId)
      _ = require(currentOwners.isEmpty,
        s"Owners for $ledgerId already set to $currentOwners")

      // Reads the ledger id column of every row in the table as a byte, which the ledger limit
      // check then counts.
      rows <- table.map(r => r.byte_(ledgerIdCol), where())
      _ = validateMaxLedgersOrThrow(rows, ledgerId)
      updateOwnerRows <- insertOwners(owners, ledgerId)
    } yield updateOwnerRows.map(_.string(oracleCol))

    plan.dbRunSyncGet
  }

  private def insertOwners(owners: Seq[UniqueNodeIdentifier], ledgerId: LedgerId) = {
    // Duplicates are dropped first, so owners A, B, A insert two rows, and the result holds the
    // inserted rows in order.
    FutureTx.sequence(owners.distinct.map(newOwner => table.insert(Map(
      ledgerIdCol -> ledgerId.id,
      oracleCol -> newOwner
    ))))
  }

  def applyFTx(ledgerItem: LedgerItem,
               blockId: BlockId,
               txSeqApplied: TxSeqApplied): LedgerResultFTx = {

    // The Try catches errors raised while the plan is built and turns them into a Left result.
    Try {
      // The ledger id check and signed entry decoding are deferred until the transaction runs.
      FutureTx.lazyUnit {
        require(ledgerItem.ledgerId == ledgerId, s"The ledger id for this (Identity) ledger is $ledgerId " +
          s"but the ledgerItem passed has an id of ${ledgerItem.ledgerId}")
        ToTxEntryWithSignatures(ledgerItem.txEntryBytes).toSignedTxEntry

      } flatMap { ste: SignedTxEntry =>

        table.map(r => r.byte_(ledgerIdCol), where()) flatMap { rows =>

          OracleLedgerTxFromBytes(ste.txEntryBytes).toOracleLedgerTx match {
            case OracleClaim(claimedLedgerId, instigatingOwner, otherOwners) =>

              // Only the other owners are checked here, so the instigator is not part of the owner
              // count limit.
              validateMaxLedgersOrThrow(rows, claimedLedgerId)
              validateMaxOwnersOrThrow(otherOwners)

              (for {
                securityCheck <- verifyChangeRequest(ste, ste.txId, instigatingOwner)
                _ = require(securityCheck, s"Failed to verify change request")

                currentOwners <- getOwnersFTx(claimedLedgerId)
                // An empty owner set means a first claim, with no membership check. Otherwise the
                // instigator must already be an owner, and all existing rows are deleted before
                // reinsertion. For example, with owners A and B, a claim by A naming C leaves A
                // and C.
                _ <- if(currentOwners.nonEmpty) {
                  require(currentOwners.contains(instigatingOwner),
                    s"$instigatingOwner is attempting to update ownership claim" +
                      s" to $ledgerId but is not an owner: ${currentOwners.mkString}")

                  table.delete(where(ledgerIdCol -> claimedLedgerId.id))
                } else FutureTx.unit(0)

                // The instigator goes first, so it is always stored as an owner.
                updateOwnerRows <- insertOwners(instigatingOwner +: otherOwners, claimedLedgerId)

              } yield OracleOwnerLedgerTxApplied(
                ste.txId,
                claimedLedgerId,
                updateOwnerRows.map(_.string(oracleCol))
              )) map (Right(_))
          }
        }
      }

    } match {
      // A LedgerTxApplyError is kept as it is. Any other exception becomes a generic error that
      // carries its message.
      case Failure(e: LedgerTxApplyError) => FutureTx.unit(Left(e))
      case Failure(e) => FutureTx.unit(Left(LedgerTxApplyError(LedgerErrorCodeGenericException, e.getMessage, ledgerId)))
      case Success(futureResult) => futureResult
    }

  }

  private def validateMaxLedgersOrThrow(rows: QueryResults[Byte],
                                        claimedLedgerId: LedgerId): Unit = {

    // A ledger id that already has rows always passes. A new claim passes while fewer than the
    // maximum distinct ledger ids are stored, so repeated rows for one ledger count once.
    val notTooManyLedgerOwners = rows.contains(claimedLedgerId.id) || rows.distinct.size < maxAllowedLedgers
    require(notTooManyLedgerOwners,
      s"Cannot claim ledger id ${claimedLedgerId.id}, max allowed ledger owners reached $maxAllowedLedgers")
  }

  private def validateMaxOwnersOrThrow(owners: Seq[UniqueNodeIdentifier]): Unit = {

    require(owners.forall(identifier.isValidIdentifier),
      s"one of $owners is not a valid identifier")

    // The comparison is strict, so with a maximum of 3, two owners pass but three fail.
    require(owners.size < maxAllowedOwnersPerLedger,
      s"too many owners, max allowed is $maxAllowedOwnersPerLedger")
  }

  private def verifyChangeRequest(ste: SignedTxEntry,
                                  txId: TxId,
                                  identity: String
                                 ): FutureTx[Boolean] = {

    // The tag and signature bytes come from elements 1 and 2 of the first signature entry, and the
    // tag is read as UTF-8.
    val tag = new String(ste.signatures.sigs.head(1), StandardCharsets.UTF_8)
    val sig = scorex.crypto.signatures.Signature(ste.signatures.sigs.head(2))

    findAccountOptFTx(identity, tag) map { accOpt =>
      require(accOpt.isDefined,
        s"Could not find an account for identity/tag pair $identity/$tag provided in signature.")

      //check that the signature on the txId matches that
      // of the account for which the identity has been presented.
      require(accOpt.get.verifier.verify(txId, sig),
        s"The signature does not match the txId")
      // Either require throws on failure, so the result is only ever true.
      true
    }
  }

  override def apply(ledgerItem: LedgerItem,
                     blockId: BlockId,
                     txSeqApplied: TxSeqApplied): LedgerResult = {
    // Runs the transactional apply synchronously and unwraps it into a plain LedgerResult.
    applyFTx(ledgerItem, blockId, txSeqApplied).dbRunSync.unwrap
  }

  val lookup: OracleLedgerOwnerLookupFTx = {
    getOwnersFTx(_)
  }

  /**
   * The context carries the block height, the owner lookup and the account finder for the balance
   * ledger's checks.
   */
  def ledgerContext(blockId: BlockId): LedgerContext = {
    new OracleBalanceLedgerContext(blockId.blockHeight,
      lookup,
      findAccountOptFTx,
      keyFactory)
  }

  override def importState(height: Long): Try[Unit] = Failure(new RuntimeException("NOT IMPLEMENTED"))

  override def deleteCheckpoint(height: Long): Try[Unit] = Failure(new RuntimeException("NOT IMPLEMENTED"))

  override def createCheckpoint(id: Long): Try[Digest32] = Failure(new RuntimeException("NOT IMPLEMENTED"))

}
