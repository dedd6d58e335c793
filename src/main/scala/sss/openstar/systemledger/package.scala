/*
 * Defines the system-ledger transactions (update notices, readiness replies and cancellations),
 * their error codes and their byte conversions. Each transaction carries a replay-prevention block
 * height, and its txId hashes its own serialized bytes. Decoding picks a deserializer from the
 * leading byte, and encoding matches on the concrete case class.
 */
package sss.openstar

import java.security.SecureRandom

import hash.Digest32
import sss.ancillary.Serialize.SerializerOps._

package object systemledger {

  object SystemLedgerErrorCode extends Enumeration {
    type SystemLedgerErrorCode = Value

    val NoSignatures = Value("NoSignatures")
    val ReplayAttackPrevention = Value("ReplayAttackPrevention")
    val BadlyFormedSignature = Value("BadlyFormedSignature")
    val NotOwner = Value("NotOwner")
    val BadSignature = Value("BadSignature")
    val NoSuchUser = Value("NoSuchUser")
  }

  sealed abstract class SystemLedgerTx(val replayPreventionBlockHeight: Long) {
    /**
     * Drawn once per instance at construction, so two transactions built with equal fields still
     * differ in this value.
     */
    private[systemledger] val uniqueMessage = SecureRandom.getInstanceStrong.nextLong()
    /**
     * Lazy, so the serialize-and-hash step runs on first access only and the result is cached; it
     * relies on toBytes from SystemLedgerTxToBytes below.
     */
    lazy val txId = hash.SecureCryptographicHash.hash(this.toBytes)
  }

  /**
   * These type codes are matched against the first serialized byte, so each must stay distinct.
   */
  protected[systemledger] val UpdateNotificationCode: Byte = 1
  protected[systemledger] val PreparedToUpdateCode: Byte = 2
  protected[systemledger] val CancelUpdateCode: Byte = 3

  case class CancelUpdate(override val replayPreventionBlockHeight: Long,
                          uniqueIdentifier: String)
      extends SystemLedgerTx(replayPreventionBlockHeight)

  case class UpdateNotification(override val replayPreventionBlockHeight: Long,
                                blockHeight: Long,
                                uniqueIdentifier: String,
                                url: String,
                                checksum: Digest32)
      extends SystemLedgerTx(replayPreventionBlockHeight)

  case class PreparedToUpdate(override val replayPreventionBlockHeight: Long,
                              proposalUniqueIdentifier: String)
      extends SystemLedgerTx(replayPreventionBlockHeight)

  import sss.openstar.systemledger.serialize.Serializers._

  implicit class SystemLedgerTxFromBytes(private val bytes: Array[Byte])
      extends AnyVal {
    // the first byte of the serialized form identifies the tx type
    def toSystemLedgerTx: SystemLedgerTx = {
      // An empty array throws on head, and a byte matching none of the three codes throws a
      // MatchError.
      bytes.head match {
        case UpdateNotificationCode =>
          bytes.deserialize[UpdateNotification]
        case PreparedToUpdateCode =>
          bytes.deserialize[PreparedToUpdate]
        case CancelUpdateCode =>
          bytes.deserialize[CancelUpdate]
      }
    }
  }

  implicit class SystemLedgerTxToBytes(private val sysLedgerMsg: SystemLedgerTx)
      extends AnyVal {
    /**
     * Every sealed subclass needs a case here and one in toSystemLedgerTx, or encoding or decoding
     * fails with a MatchError.
     */
    def toBytes: Array[Byte] = sysLedgerMsg match {
      case u: UpdateNotification => u.serialize
      case s: PreparedToUpdate   => s.serialize
      case c: CancelUpdate       => c.serialize
    }
  }

}
