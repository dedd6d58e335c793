/*
 * Defines the transaction type for the oracle-owner ledger, the event emitted once one is applied,
 * and its byte conversions. A transaction is encoded through OracleClaimSerializer and its id is a
 * secure hash of those bytes; decoding picks the transaction kind from the first byte.
 */
package sss.openstar

import sss.ancillary.ByteArrayEncodedStrOps._
import sss.openstar.hash.SecureCryptographicHash
import sss.openstar.ledger._
import sss.openstar.oracleownerledger.serialize.OracleOwnerTxSerializer.OracleClaimSerializer

import java.security.SecureRandom

/**
  * Transactions on an OracleOwnerLedger
  */
package object oracleownerledger {

  protected[oracleownerledger] val OracleClaimCode: Byte = 1

  abstract class OracleLedgerTx {
    /**
     * Drawn once per instance from a strong SecureRandom, which may block while gathering entropy.
     */
    private[oracleownerledger] val uniqueMessage: Long = SecureRandom.getInstanceStrong.nextLong()
    /**
     * Hashed on first access and cached afterwards.
     */
    lazy val txId: Array[Byte] = SecureCryptographicHash.hash(this.toBytes)
  }

  case class OracleClaim(ledgerId: LedgerId, instigatingOwner: UniqueNodeIdentifier, otherOwners: Seq[UniqueNodeIdentifier]) extends OracleLedgerTx

  case class OracleOwnerLedgerTxApplied(txId: TxId, changedLedgerId: LedgerId, updatedOwners: Seq[UniqueNodeIdentifier]) (implicit val ledgerId: LedgerId) extends TxApplied with BusEvent {
    override def toString(): UniqueNodeIdentifier =s"txId: ${txId.toBase64Str}, ${super.toString}"
  }

  implicit class OracleLedgerTxToBytes(tx: OracleLedgerTx) {
    /**
     * Only OracleClaim is matched; any other subtype throws a MatchError.
     */
    def toBytes: Array[Byte] = tx match {
      case o: OracleClaim => o.toBytes
    }
  }
  implicit class OracleLedgerTxFromBytes(bytes: Array[Byte]) {
    def toOracleLedgerTx: OracleLedgerTx = {
      // An empty array throws on head, and an unknown code byte throws a MatchError.
      bytes.head match {
        // The whole array, code byte included, is passed on to the serializer.
        case OracleClaimCode => bytes.toOracleClaim
      }
    }
  }

  implicit class OracleClaimFromBytes(bytes: Array[Byte]) {
    def toOracleClaim: OracleClaim = OracleClaimSerializer.fromBytes(bytes)
  }
  implicit class OracleClaimToBytes(tx: OracleClaim) {
    def toBytes = OracleClaimSerializer.toBytes(tx)
  }

}
