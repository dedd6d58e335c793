/*
 * Gives ledgers and tests an IdentityServiceQuery over fixed, in-memory identities, with no
 * database. The members the tests use are served from the constructor's lists. The trait's own
 * methods built on them, such as getCurrentCharge and exists, then work on that data.
 */
package sss.openstar.identityledger

import scorex.crypto.signatures.PublicKey
import sss.db.FutureTx
import sss.openstar.account.{NodeIdTag, NodeIdentity, NodeVerifier}

/** Knows the default accounts of the given identities and the paywalls it is given; the rest is not needed here. */
class AccountsQuery(identities: Seq[NodeIdentity], walls: Seq[Paywall] = Seq.empty) extends IdentityServiceQuery {
  /**
   * Every identity, known or not, gets the same paywalls.
   */
  def paywalls(identity: String): Seq[Paywall] = walls
  def accountOpt(identity: String, tag: String): Option[SignerVerifierDetails] =
    // Matches id and tag together, so an identity with another tag finds nothing. The key is the
    // identity's default verifier's public key.
    identities.find(n => (n.id, n.tag) == (identity, tag))
      .map(n => SignerVerifierDetails(NodeIdTag(n.id, n.tag), PublicKey @@ n.defaultNodeVerifier.publicKey))
  /**
   * Defers the lookup until the FutureTx is run.
   */
  def accountOptFTx(identity: String, tag: String): FutureTx[Option[SignerVerifierDetails]] = FutureTx.lazyUnit(accountOpt(identity, tag))
  def toVerifier(signerVerifierDetails: SignerVerifierDetails) = new NodeVerifier(signerVerifierDetails.publicKey)

  def matches(identity: String, publicKey: PublicKey) = ???
  def identify(publicKey: PublicKey) = ???
  def account(identity: String, tag: String) = ???
  def accountFTx(identity: String, tag: String) = ???
  def accounts(identity: String) = ???
  def accountsFTx(identity: String) = ???
  def rescuersFTx(identity: String) = ???
  def rescuers(identity: String) = ???
  def list(startsWith: Option[String], startIndex: Long, pageSize: Int) = ???
  def messageStores(identity: String) = ???
  def listAttributes(identity: String) = ???
  def attribute(identity: String, category: AttributeCategory) = ???
  def attributeFTx(identity: String, category: AttributeCategory) = ???
  def listByAttribute(attribute: AttributeCategory, startIndex: Long, pageSize: Int) = ???
  def listOwnedAttributes(identity: String) = ???
  def ownedAttribute(identity: String, category: AttributeCategory) = ???
  def roleOwnedAttribute(identity: String) = ???
  def listByOwnedAttribute(attribute: AttributeCategory, startIndex: Long, pageSize: Int) = ???
  def count = ???
  def count(startsWithOpt: Option[String]) = ???
  /**
   * The identifier rules IdentityLedgerTest checks.
   */
  val identifier: Identifier = new DefaultIdentifier
  val maxKeys, maxPaywalls, maxMessageStores = 1
}
