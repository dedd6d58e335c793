/*
 * Checks two helpers of IdentityServiceQuery over AccountsQuery data: how a paywall charge is
 * chosen, and when an account exists.
 */
package sss.openstar.identityledger

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.account.{KeyFactory, NodeIdentity}

class IdentityServiceQueryTest {

  private val alice = new NodeIdentity("alice", IdentityService.defaultTag, new KeyFactory().createNodeVerifier())

  @Test
  def chargeIsTheCategorysElseTheDefaults(): Unit = {
    // "mail" has its own charge of 3. "call" has none, so the default paywall "any" gives 5, as
    // does asking with no category.
    val query = new AccountsQuery(Seq(alice), Seq(Paywall("mail", Some(3), false), Paywall("call", None, false), Paywall("any", Some(5), true)))
    assertEquals(3, query.getCurrentCharge("alice", "mail"))
    assertEquals(5, query.getCurrentCharge("alice", "call"))
    assertEquals(5, query.getCurrentCharge("alice"))
    // With no default paywall and no category, there is nothing to fall back on, and a
    // NoSuchElementException is thrown.
    assertThrows(classOf[NoSuchElementException], () => new AccountsQuery(Seq(alice), Seq(Paywall("mail", Some(3), false))).getCurrentCharge("alice"))
  }

  @Test
  def existsOnlyForAnAccountUnderTheTag(): Unit = {
    val query = new AccountsQuery(Seq(alice), Seq.empty)
    // alice exists only under the default tag she was made with. "phone" is not her tag, and bob
    // is unknown.
    assertTrue(query.exists("alice"))
    assertFalse(query.exists("alice", "phone"))
    assertFalse(query.exists("bob"))
  }
}
