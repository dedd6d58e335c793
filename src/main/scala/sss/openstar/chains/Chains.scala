/*
 * Names Byte as the type of a global chain id mask.
 */
package sss.openstar.chains

object Chains {

  type GlobalChainIdMask = Byte
}
