/*
 * Reads and updates toll balances held in the identity table as FutureTx steps that run in one
 * transaction when composed; only tollBalance runs one itself via dbRun. Identities go through
 * validateGoodIdentifier and are fetched in one query that fails if any is missing. payToll checks
 * ban, then licence, then balance before debiting. transferToMany debits the sender for every
 * recipient, then credits them one by one, collecting their names in a TollServiceCredit.
 */
package sss.openstar.tollledger

import sss.db.ops.DbOps._
import sss.db.{Db, FutureTx, Row, Table, where}
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.schemamigration.SqlSchemaNames

import scala.concurrent.Future

/**
 * Provides an API into the toll ledger
 * That includes balance queries and debit operations
 */
class TollService(validateGoodIdentifier : String => String)(implicit db:Db) extends TollService.TollServiceQuery {

  import TollService._

  private lazy val identityTable: Table = db.table(SqlSchemaNames.TableNames.identityTableName)

  /**
   * The query matches on a Set, so a name given twice returns one row, the size check fails and
   * the whole step fails with an exception.
   */
  private def users(identities: Seq[UniqueNodeIdentifier]): FutureTx[Seq[Row]] = {

    val safeIdentities = identities.map(validateGoodIdentifier)

    def notFound(rows:IndexedSeq[Row]) = {
      val foundNames = rows.map(_.string(SqlSchemaNames.ColumnNames.identityCol))
      safeIdentities.filterNot(foundNames.contains)
    }

    identityTable.filter(where(SqlSchemaNames.ColumnNames.identityCol).in(safeIdentities.toSet)) map { rows =>
      require(rows.size == safeIdentities.size, "Some users do not exist s" + notFound(rows).mkString)
      rows
    }
  }

  /**
   * Taking the head is sound because users has already required exactly one row for the single
   * name.
   */
  private def user(identity: UniqueNodeIdentifier): FutureTx[Row] = users(Seq(identity)).map(_.head)

  /**
   * Interface method to get balance
   * @param identity The users unique identifier
   * @return The users toll balance
   */
  override def tollBalanceFTx(identity: UniqueNodeIdentifier): FutureTx[TollBalance] = {
    user(identity).map(row => tollBalance(row))
  }

  override def tollBalance(identity: UniqueNodeIdentifier): Future[TollBalance] = tollBalanceFTx(identity).dbRun

  /**
   * Nullable height columns become Options, and the row is kept so a later debit can update it
   * without another read.
   */
  private def tollBalance(row: Row): TollBalance = {
    val bannedUntil = row.longOpt(SqlSchemaNames.ColumnNames.disallowBeforeHeightCol)
    val allowedUntil = row.longOpt(SqlSchemaNames.ColumnNames.allowUntilHeightCol)
    val balance = row.long(SqlSchemaNames.ColumnNames.balanceCol)
    TollBalance(bannedUntil, allowedUntil, balance, row)
  }

  @inline
  private def ftx[R](res: R): FutureTx[R] = FutureTx.unit(res)

  /**
   * Take the toll
   *
   * @param identity The unique id of the user paying the toll
   * @param amount   The amount required to pay
   * @param height   The height of this operation
   * @return The outcome of the payment and the resulting balance
   */
  def payToll(identity: UniqueNodeIdentifier,
              amount: Long,
              height: Long): FutureTx[TollServiceResult] = {
    require(amount >= 0, "Cannot pay a negative toll")
    // Case order decides the outcome: a user who is both banned and licensed is refused, and a
    // licensed user pays nothing and keeps the same balance. With balance 5, amount 10 and no ban
    // or licence, the result is BalanceTooLow.
    for {
      senderBalance <- tollBalanceFTx(identity)
      result <- {
        senderBalance match {
          case banned if banned.isBannedAtHeight(height) =>
            ftx(TollServiceResult(false, PayTollResultInfo.CurrentlyBanned, senderBalance.balance, None))
          case licensed if licensed.isLicensedAtHeight(height) =>
            ftx(TollServiceResult(true, PayTollResultInfo.PaidWithLicense, senderBalance.balance, None))
          case toolow if !toolow.canDebit(amount) =>
            ftx(TollServiceResult(false, PayTollResultInfo.BalanceTooLow, senderBalance.balance, None))
          case _ =>
            debit(senderBalance.row, amount)
        }
      }
    } yield result
  }

  /**
   * The require turns a debit below zero into a failed step, which fails the enclosing
   * transaction. The returned balance is read from the updated row.
   */
  private def debit(row: Row, amount: Long): FutureTx[TollServiceResult] = {
    val balance = row.long(SqlSchemaNames.ColumnNames.balanceCol)
    val newBalance = balance - amount
    require(newBalance >= 0, s"$balance too low to debit $amount")
    identityTable.updateRow(
      row.asMap + (SqlSchemaNames.ColumnNames.balanceCol -> newBalance)
    ) map { r =>
      TollServiceResult(true, PayTollResultInfo.PaidWithBalance, r.long(SqlSchemaNames.ColumnNames.balanceCol), None)
    }
  }

  private def credit(row: Row, acc: TollServiceCredit): FutureTx[TollServiceCredit] = {
    val balance = row.long(SqlSchemaNames.ColumnNames.balanceCol)
    val recipient = row.string(SqlSchemaNames.ColumnNames.identityCol)
    // Summing as BigDecimal lets the check see a total past Long.MaxValue: balance Long.MaxValue
    // plus 1 is rejected instead of wrapping negative.
    val newBalanceGood = BigDecimal(balance) + BigDecimal(acc.amount) <= Long.MaxValue
    require(newBalanceGood, s"New balance cannot exceed MaxLong value")
    identityTable.updateRow(
      row.asMap + (SqlSchemaNames.ColumnNames.balanceCol -> (balance + acc.amount))
    ).map(_ => acc.copy(recipients = acc.recipients :+ recipient))
  }

  def credit(recipient: UniqueNodeIdentifier, acc: TollServiceCredit): FutureTx[TollServiceCredit] = {
    for {
      u <- user(recipient)
      result <-  credit(u, acc)
    } yield result
  }

  def transferToMany(identity: UniqueNodeIdentifier,
                     recipients: Seq[UniqueNodeIdentifier],
                     amount: Long): FutureTx[TollServiceResult] = {

    require(amount >= 0, "Cannot transfer a negative amount")
    require(recipients.nonEmpty, "No one to transfer to?")

    for {
      sender <- user(identity)
      receivers <- users(recipients)
      // Every recipient receives the full amount, so the sender pays once per recipient: amount 10
      // to three recipients debits 30 and credits 10 each. A sender who cannot cover the total
      // fails in debit.
      total = amount * receivers.size
      res <- debit(sender, total)
      acc = TollServiceCredit(Some(identity), amount)
      // The credit starts with the sender as source and no recipients, and each credit appends one
      // name.
      resCredits <- credit(receivers, acc)
    } yield res.copy(recipientsOpt = Some(resCredits))

  }

  private def credit(recipients:Seq[Row], acc: TollServiceCredit): FutureTx[TollServiceCredit] = {
    // Credits are chained one after another, so recipients are appended in row order. Each
    // recipient's row is read again, so a sender among them is credited on top of the debit.
    recipients.foldLeft(FutureTx.unit(acc)){ (a, e) =>
      a.flatMap(credit(e.string(SqlSchemaNames.ColumnNames.identityCol), _))
    }
  }

  def transfer(identity: UniqueNodeIdentifier,
               recipient: UniqueNodeIdentifier,
               amount: Long): FutureTx[TollServiceResult] = {

    // A single-recipient case of transferToMany, with the same checks and the same result shape.
    transferToMany(identity, Seq(recipient), amount)
  }
}


object TollService {

  object PayTollResultInfo extends Enumeration {
    type PayTollResultInfo = Value
    val PaidWithLicense, PaidWithBalance, CurrentlyBanned, BalanceTooLow, Coinbase = Value
  }

  trait TollServiceQuery {
    def tollBalance(identity: UniqueNodeIdentifier): Future[TollBalance]
    def tollBalanceFTx(identity: UniqueNodeIdentifier): FutureTx[TollBalance]
  }

  /**
   * The row is visible only inside the package, so only the service can use it to write a debit.
   */
  case class TollBalance(bannedUtilHeight: Option[Long],
                         licensedUntilHeight: Option[Long],
                         balance: Long,
                         private[tollledger] val row: Row) {
    /**
     * Banned while the given height is below the stored height. A stored 100 bans at 99 but not at
     * 100. With no value, nobody is banned.
     */
    def isBannedAtHeight(height: Long): Boolean = bannedUtilHeight.fold(false)(_ > height)
    /**
     * Licensed through the stored height inclusive: a stored 100 licenses at 100 but not at 101.
     * With no value, nobody is licensed.
     */
    def isLicensedAtHeight(height: Long): Boolean = licensedUntilHeight.fold(false)(_ >= height)
    /**
     * An exact match is allowed: balance 10 can pay 10, leaving zero.
     */
    def canDebit(amount: Long): Boolean = balance >= amount
  }

  /**
   * amount is what each recipient receives, not the total taken from the sender.
   */
  case class TollServiceCredit(from:Option[UniqueNodeIdentifier], amount: Long, recipients: Seq[UniqueNodeIdentifier] = Seq.empty)

  /**
   * newBalance is the payer's balance after the operation, or unchanged when nothing was debited.
   * recipientsOpt is set only by transfers.
   */
  case class TollServiceResult(success: Boolean,
                               info: PayTollResultInfo.PayTollResultInfo,
                               newBalance: Long,
                               recipientsOpt: Option[TollServiceCredit]
                              )
}
