package sss.openstar.util

/** The hash of a secret, kept in place of the secret itself. */
case class HashedSecret(hash: Array[Byte])
