/*
 * Identifies a position by block height and tx index.
 */
package sss.openstar.common

package object block {

  case class BlockId(blockHeight: Long, txIndex: Long)
}
