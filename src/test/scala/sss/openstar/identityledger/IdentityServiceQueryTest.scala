package sss.openstar.identityledger

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scorex.crypto.signatures.PublicKey
import sss.openstar.account.NodeIdTag

class IdentityServiceQueryTest {

  /** Knows alice's default account and the paywalls it is given; the rest is not needed here. */
  class PaywallsQuery(walls: Seq[Paywall]) extends IdentityServiceQuery {
    def paywalls(identity: String): Seq[Paywall] = walls
    def accountOpt(identity: String, tag: String): Option[SignerVerifierDetails] =
      if ((identity, tag) == ("alice", defaultTag)) Some(SignerVerifierDetails(NodeIdTag(identity, tag), PublicKey(Array[Byte](1))))
      else None

    def matches(identity: String, publicKey: PublicKey) = ???
    def identify(publicKey: PublicKey) = ???
    def account(identity: String, tag: String) = ???
    def accountFTx(identity: String, tag: String) = ???
    def accounts(identity: String) = ???
    def accountsFTx(identity: String) = ???
    def accountOptFTx(identity: String, tag: String) = ???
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
    def toVerifier(signerVerifierDetails: SignerVerifierDetails) = ???
    val identifier: Identifier = new DefaultIdentifier
    val maxKeys, maxPaywalls, maxMessageStores = 1
  }

  @Test
  def chargeIsTheCategorysElseTheDefaults(): Unit = {
    val query = new PaywallsQuery(Seq(Paywall("mail", Some(3), false), Paywall("call", None, false), Paywall("any", Some(5), true)))
    assertEquals(3, query.getCurrentCharge("alice", "mail"))
    assertEquals(5, query.getCurrentCharge("alice", "call"))
    assertEquals(5, query.getCurrentCharge("alice"))
    assertThrows(classOf[NoSuchElementException], () => new PaywallsQuery(Seq(Paywall("mail", Some(3), false))).getCurrentCharge("alice"))
  }

  @Test
  def existsOnlyForAnAccountUnderTheTag(): Unit = {
    val query = new PaywallsQuery(Seq.empty)
    assertTrue(query.exists("alice"))
    assertFalse(query.exists("alice", "phone"))
    assertFalse(query.exists("bob"))
  }
}
