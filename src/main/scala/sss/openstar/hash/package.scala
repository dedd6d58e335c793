/*
 * Hashes byte arrays with scorex's SHA-256 and wraps digests as values.
 */
package sss.openstar

import scorex.crypto.hash.Sha256

package object hash {

  case class Digest32(digest: Array[Byte])

  object SecureCryptographicHash {
    def hash(input: Array[Byte]): Array[Byte] = Sha256(input)
  }
}
