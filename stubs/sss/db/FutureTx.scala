// Stand-in for the maker's sss.db library (FutureTx): work to run in one database transaction.
package sss.db

import java.sql.Connection

import scala.util.control.NonFatal

/** Runs on the connection of the transaction it is part of; a thrown error fails the whole run. */
class FutureTx[+T] private[db](private[db] val run: Connection => T) {

  def map[U](f: T => U): FutureTx[U] = new FutureTx(conn => f(run(conn)))

  def flatMap[U](f: T => FutureTx[U]): FutureTx[U] = new FutureTx(conn => f(run(conn)).run(conn))

  def withFilter(p: T => Boolean): FutureTx[T] = map { t =>
    if (p(t)) t else throw new NoSuchElementException(s"FutureTx filter does not hold for $t")
  }

  def recoverWith[U >: T](pf: PartialFunction[Throwable, FutureTx[U]]): FutureTx[U] = new FutureTx(conn =>
    try run(conn) catch {
      case NonFatal(e) if pf.isDefinedAt(e) => pf(e).run(conn)
    })
}

object FutureTx {

  def unit[T](t: T): FutureTx[T] = new FutureTx(_ => t)

  def failed[T](e: Throwable): FutureTx[T] = new FutureTx(_ => throw e)

  def lazyUnit[T](t: => T): FutureTx[T] = new FutureTx(_ => t)

  def sequence[T](ftxs: Seq[FutureTx[T]]): FutureTx[Seq[T]] = new FutureTx(conn => ftxs.map(_.run(conn)))
}
