/*
 * Writes a bearer-authorization attribute as a category tag byte followed by the hashed secret
 * wrapped by ByteArraySerializer, and reads it back by checking that tag and unwrapping the secret
 * from the remaining bytes.
 */
package sss.openstar.identityledger.serialize

import sss.ancillary.Serialize.{ByteArrayDeSerialize, ByteArraySerializer, ByteSerializer, SerializeHelper, Serializer}
import sss.openstar.identityledger.{SystemAttributeCategory, BearerAuthorizationAttribute}
import sss.openstar.util.HashedSecret
import sss.openstar.util.serialize.HashedSecretSerializer

object BearerAuthorizationAttributeSerializer extends Serializer[BearerAuthorizationAttribute] {

  /**
   * The tag comes first so that fromBytes can reject bytes of another attribute category before
   * parsing anything.
   */
  override def toBytes(t: BearerAuthorizationAttribute): Array[Byte] = {
    (
      ByteSerializer(SystemAttributeCategory.BearerAuthorization.toByte) ++
        ByteArraySerializer(
          HashedSecretSerializer.toBytes(t.hashOfSecret)
        )
      ).toBytes
  }

  override def fromBytes(b: Array[Byte]): BearerAuthorizationAttribute = {
    // An empty array throws from head before the require; a wrong leading byte fails the require.
    require(b.head == SystemAttributeCategory.BearerAuthorization.toByte)

    new BearerAuthorizationAttribute(
      SerializeHelper(b.tail).extract[HashedSecret](
        ByteArrayDeSerialize(HashedSecretSerializer.fromBytes)))
  }
}
