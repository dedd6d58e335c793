package sss.openstar

import java.nio.charset.StandardCharsets.UTF_8
import java.security.SecureRandom

import scorex.crypto.signatures.{Curve25519, PrivateKey, PublicKey, Signature}
import sss.openstar.ledger.TxSig

import scala.concurrent.Future
import scala.util.Try

package object account {

  case class NodeIdTag(nodeId: UniqueNodeIdentifier, tag: String)

  /** One account's Curve25519 key: it verifies with the public key, and signs only where the private key is held. */
  class NodeVerifier(val publicKey: Array[Byte], privateKeyOpt: Option[Array[Byte]] = None) {

    object verifier {
      def verify(msg: Array[Byte], sig: Signature): Boolean = Curve25519.verify(sig, msg, PublicKey @@ publicKey)
    }

    object signer {
      def sign(msg: Array[Byte]): Future[Array[Byte]] = Future.fromTry(Try {
        val privateKey = privateKeyOpt.getOrElse(throw new IllegalStateException("No private key to sign with"))
        Curve25519.sign(PrivateKey @@ privateKey, msg)
      })
    }
  }

  /** Makes account keys on the served Curve25519. */
  class KeyFactory {
    def createNodeVerifier(): NodeVerifier = {
      val seed = new Array[Byte](Curve25519.KeyLength)
      new SecureRandom().nextBytes(seed)
      val (privateKey, publicKey) = Curve25519.createKeyPair(seed)
      new NodeVerifier(publicKey, Some(privateKey))
    }
  }

  /** This node's id and the tag of its default key, which signs what the node sends. */
  class NodeIdentity(val id: UniqueNodeIdentifier, val tag: String, val defaultNodeVerifier: NodeVerifier) {
    val idBytes: Array[Byte] = id.getBytes(UTF_8)
    val tagBytes: Array[Byte] = tag.getBytes(UTF_8)
  }

  object Ops {
    implicit class MakeTxSigArys(val sigs: Seq[Seq[Array[Byte]]]) extends AnyVal {
      def txSig: TxSig = TxSig(sigs)
    }

    /** The first signature's UTF-8 id and tag and the signature itself. */
    implicit class ExtractFromSigs(val txSig: TxSig) extends AnyVal {
      def toTryTruple: Try[(String, String, Signature)] = Try {
        val Seq(id, tag, sig) = txSig.sigs.head
        (new String(id, UTF_8), new String(tag, UTF_8), Signature @@ sig)
      }
    }
  }
}
