/*
 * Declares the read side of the identity ledger. It answers questions about an identity's keys per
 * tag, rescuers, message stores, attributes, owned attributes and paywalls, and pages through
 * identities. Many lookups come in pairs: a direct form and an FTx form that returns a FutureTx.
 * Only exists and getCurrentCharge have bodies, and both are built on the abstract lookups
 * accountOpt and paywalls.
 */
package sss.openstar.identityledger

import scorex.crypto.signatures.PublicKey
import sss.db.FutureTx
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.account.{NodeIdTag, NodeVerifier}

trait IdentityServiceQuery {

  def matches(identity: UniqueNodeIdentifier, publicKey: PublicKey): Boolean

  def identify(publicKey: PublicKey): Option[NodeIdTag]

  def account(identity: UniqueNodeIdentifier, tag: String = defaultTag): SignerVerifierDetails

  def accountFTx(identity: UniqueNodeIdentifier, tag: String = defaultTag): FutureTx[SignerVerifierDetails]

  def accounts(identity: UniqueNodeIdentifier): Seq[SignerVerifierDetails]

  def accountsFTx(identity: String): FutureTx[Seq[SignerVerifierDetails]]

  def accountOpt(identity: UniqueNodeIdentifier, tag: String = defaultTag): Option[SignerVerifierDetails]

  /**
   * An implementor only has to supply accountOpt; exists is true when that lookup finds a key for
   * the identity and tag.
   */
  def exists(identity: UniqueNodeIdentifier, tag: String = defaultTag): Boolean = accountOpt(identity, tag).nonEmpty

  def accountOptFTx(identity: UniqueNodeIdentifier, tag: String = defaultTag): FutureTx[Option[SignerVerifierDetails]]

  def rescuersFTx(identity: UniqueNodeIdentifier): FutureTx[Seq[UniqueNodeIdentifier]]

  def rescuers(identity: UniqueNodeIdentifier): Seq[UniqueNodeIdentifier]

  /**
   * With the defaults, listing starts at index 0 and asks for up to Int.MaxValue entries, which in
   * practice returns every match.
   */
  def list(startsWith: Option[String],
           startIndex: Long = 0,
           pageSize: Int = Int.MaxValue): Seq[String]

  def messageStores(identity: UniqueNodeIdentifier): Set[UniqueNodeIdentifier]

  def listAttributes(identity: UniqueNodeIdentifier): Seq[LedgerAttribute]

  def attribute(identity: UniqueNodeIdentifier, category: AttributeCategory): Option[LedgerAttribute]

  def attributeFTx(identity: UniqueNodeIdentifier, category: AttributeCategory): FutureTx[Option[LedgerAttribute]]

  def listByAttribute(attribute: AttributeCategory,
                      startIndex: Long,
                      pageSize: Int): Seq[IdentityAttribute]

  def listOwnedAttributes(identity: UniqueNodeIdentifier): Seq[LedgerAttribute]

  def ownedAttribute(identity: UniqueNodeIdentifier,
                     category: AttributeCategory): Option[LedgerAttribute]

  def roleOwnedAttribute(identity: UniqueNodeIdentifier): IdentityRoleAttribute

  def listByOwnedAttribute(attribute: AttributeCategory,
                           startIndex: Long,
                           pageSize: Int): Seq[IdentityAttribute]

  def count: Long

  def count(startsWithOpt: Option[String]): Long

  def paywalls(identity: UniqueNodeIdentifier): Seq[Paywall]

  /**
   * The charge for the requested category is used when that paywall has an amount. Otherwise the
   * default paywall's amount is used. For example, with a category "x" paywall whose amount is
   * None and a default paywall of 5, querying "x" gives 5. If neither yields an amount, the final
   * .get throws NoSuchElementException.
   */
  def getCurrentCharge(identity: UniqueNodeIdentifier,
                       category: String = defaultPaywallCategory): Long = {

    val paywallsForId = paywalls(identity)
    paywallsForId.find(_.category == category)
      .flatMap(_.amount) getOrElse {
      paywallsForId.find(_.isDefault).flatMap(_.amount).get
    }
  }

  val identifier: Identifier
  /**
   * Because this val is initialised in the trait, the default tag arguments of account, accountOpt
   * and exists resolve to IdentityService.defaultTag.
   */
  val defaultTag: String = IdentityService.defaultTag
  val maxKeys: Int
  val maxPaywalls: Int
  val maxMessageStores: Int

  def toVerifier(signerVerifierDetails: SignerVerifierDetails): NodeVerifier

}
