/*
 * Writes a HashedSecret as its bare hash bytes, and wraps any bytes back the same way.
 */
package sss.openstar.util.serialize

import sss.ancillary.Serialize.Serializer
import sss.openstar.util.HashedSecret

object HashedSecretSerializer extends Serializer[HashedSecret] {

  override def toBytes(t: HashedSecret): Array[Byte] = t.hash

  override def fromBytes(b: Array[Byte]): HashedSecret = HashedSecret(b)
}
