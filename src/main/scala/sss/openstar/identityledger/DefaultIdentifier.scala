/*
 * Checks a candidate node identifier and returns it unchanged in a Right when it is all lower
 * case, no longer than MaxLenOfIdentity and built only from letters, digits and underscores.
 * Otherwise it returns a Left whose message names each check that failed.
 */
package sss.openstar.identityledger

import sss.openstar.UniqueNodeIdentifier
import sss.openstar.common.result.{ErrorMessage, Res}

import java.util.Locale
import java.util.regex.Pattern

class DefaultIdentifier extends Identifier {


  /**
   * The \p{L} class admits letters of any script, not only ASCII, and the * quantifier lets the
   * empty string match.
   */
  private[identityledger] val identityRegex = "^[\\p{L}0-9_]*$"
  private[identityledger] val pattern = Pattern.compile(identityRegex)
  override def toIdentifier(identifierCandidate: String): Res[UniqueNodeIdentifier] = {

    // Lower-casing with the English locale keeps the result independent of the JVM default locale,
    // and digits and underscores lower-case to themselves.
    val isAllLower = identifierCandidate.toLowerCase(Locale.ENGLISH) == identifierCandidate
    val notTooLong =  identifierCandidate.length <= MaxLenOfIdentity
    val matchesPattern = pattern.matcher(identifierCandidate).matches
    if(isAllLower && notTooLong && matchesPattern) Right(identifierCandidate)
    else {
      val msgBuilder = new StringBuilder("Identifier:")
      // Each failed check appends " desc," in order, so "AB" yields "Identifier: must be all lower
      // case," with a trailing comma.
      def addIfFalse(cond: Boolean, errorDesc: String): Unit = {
        if (!cond) msgBuilder.append(s" $errorDesc,")
      }
      addIfFalse(isAllLower, s"must be all lower case")
      addIfFalse(notTooLong, s"must be shorter than $MaxLenOfIdentity")
      addIfFalse(matchesPattern, "must only contain alpha numeric characters, a,b,c,1,2,3 ...")
      val msg = msgBuilder.toString
      Left(ErrorMessage(Identifier.ErrorMessageCode, msg, msg))
    }
  }
}
