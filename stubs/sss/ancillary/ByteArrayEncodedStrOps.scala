// Stand-in for the maker's sss.ancillary.ByteArrayEncodedStrOps: byte arrays as Base64 text.
package sss.ancillary

import java.util.Base64

object ByteArrayEncodedStrOps {
  implicit class ByteArrayToBase64Str(val bytes: Array[Byte]) extends AnyVal {
    def toBase64Str: String = Base64.getEncoder.encodeToString(bytes)
  }
}
