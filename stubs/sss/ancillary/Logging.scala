// Stand-in for the maker's sss.ancillary.Logging library: a `log` that hands on to slf4j.
package sss.ancillary

import org.slf4j.LoggerFactory

trait Logging {
  lazy val log: Logging.Log = new Logging.Log(LoggerFactory.getLogger(getClass))
}

object Logging {

  /** Takes Scala values (Long, Int, ...) as `{}` arguments, which slf4j's Object varargs do not accept. */
  class Log(underlying: org.slf4j.Logger) {
    private def refs(args: Seq[Any]): Seq[AnyRef] = args.map(_.asInstanceOf[AnyRef])
    def debug(msg: String, args: Any*): Unit = underlying.debug(msg, refs(args): _*)
    def info(msg: String, args: Any*): Unit = underlying.info(msg, refs(args): _*)
    def warn(msg: String, args: Any*): Unit = underlying.warn(msg, refs(args): _*)
  }
}
