/*
 * Checks that a SignedTxEntry survives its bytes, and how unwrap turns a Try of a ledger result
 * into a plain result.
 */
package sss.openstar.ledger

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.ledger.LedgerOps.TryLedgerResultToTryApplied

import scala.util.{Failure, Success}

class LedgerTest {

  implicit val ledgerId: LedgerId = LedgerId(3)

  @Test
  def signedTxEntrySurvivesItsBytes(): Unit = {
    // withSig adds a second signature list holding one empty array, so empty entries must also
    // survive.
    val sigs = TxSig(Seq(Seq("id".getBytes, "tag".getBytes, Array[Byte](9, 8, 7)))).withSig(Seq(Array[Byte]()))
    val entry = SignedTxEntry(Array[Byte](1, 2, 3, 4), sigs)

    val back = entry.toBytes.toSignedTxEntry

    assertArrayEquals(entry.txId, back.txId)
    assertArrayEquals(entry.txEntryBytes, back.txEntryBytes)
    // Arrays are mapped to Seqs first, because arrays compare by reference.
    assertEquals(sigs.sigs.map(_.map(_.toSeq)), back.signatures.sigs.map(_.map(_.toSeq)))
  }

  @Test
  def failedRunBecomesLeftThroughUnwrap(): Unit = {
    val applied = TxNotApplied(Array[Byte](1))
    // A successful result passes through unchanged.
    assertEquals(Right(applied), Success(Right(applied)).unwrap)

    val ledgerError = LedgerTxApplyError("Own", "own code kept")
    // A LedgerTxApplyError keeps its own code.
    assertEquals(Left(ledgerError), Failure(ledgerError).unwrap)

    // Any other exception becomes a LedgerTxApplyError with the generic code, the exception's
    // message and the implicit ledger id 3.
    Failure(new IllegalStateException("boom")).unwrap match {
      case Left(LedgerTxApplyError(code, msg, id)) =>
        assertEquals((LedgerErrorCodeGenericException, "boom", ledgerId), (code, msg, id))
      case other => fail(s"Expected a Left, got $other")
    }
  }
}
