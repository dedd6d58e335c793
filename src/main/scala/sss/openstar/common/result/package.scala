package sss.openstar.common

package object result {

  /** The same error told twice: `msg` for the user, `detail` for the log. */
  case class ErrorMessage(code: String, msg: String, detail: String)

  type Res[T] = Either[ErrorMessage, T]

  object ResultOps {

    implicit class ResT[T](val res: Res[T]) extends AnyVal {
      def get: T = res.fold(error => throw new IllegalArgumentException(s"${error.code}: ${error.msg}"), identity)
    }
  }
}
