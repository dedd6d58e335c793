package sss.openstar.util

object StringCheck {

  /** A tag that is safe to use as part of a table name. */
  case class SimpleTag(tag: String) {
    require(tag.matches("[A-Za-z0-9_]+"), s"'$tag' is not a simple tag")
    override def toString: String = tag
  }

  def toSimpleTag(height: Long): SimpleTag = SimpleTag(height.toString)
}
