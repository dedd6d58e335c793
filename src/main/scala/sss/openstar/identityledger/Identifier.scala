/*
 * Converts a candidate string into a UniqueNodeIdentifier or an error Res; the validity check and
 * the throwing variant both delegate to the one abstract conversion.
 */
package sss.openstar.identityledger

import sss.openstar.UniqueNodeIdentifier
import sss.openstar.common.result.Res
import sss.openstar.common.result.ResultOps.ResT

trait Identifier {

  def toIdentifier(identifierCandidate: String): Res[UniqueNodeIdentifier]
  /**
   * Runs the full conversion and keeps only whether it succeeded, discarding the error detail.
   */
  def isValidIdentifier(identifierCandidate: String): Boolean = toIdentifier(identifierCandidate).isRight
  /**
   * Fails instead of returning the error when toIdentifier rejects the candidate.
   */
  def unsafe(identifierAsString: String): UniqueNodeIdentifier = toIdentifier(identifierAsString).get
}

object Identifier {
  val ErrorMessageCode = "InvalidIdentifier"
}
