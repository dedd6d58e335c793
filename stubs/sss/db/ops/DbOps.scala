// Stand-in for the maker's sss.db library (DbOps): runs a FutureTx on a Db.
package sss.db.ops

import sss.db.{Db, FutureTx}

import scala.concurrent.Future
import scala.util.Try

object DbOps {

  implicit class DbRunOps[T](ftx: FutureTx[T])(implicit db: Db) {

    def dbRunSync: Try[T] = db.runSync(ftx)

    def dbRunSyncGet: T = dbRunSync.get

    def dbRun: Future[T] = Future(dbRunSyncGet)(db.asyncRunContext.ec)

    def recoverWithDb[U >: T](pf: PartialFunction[Throwable, FutureTx[U]]): FutureTx[U] = ftx.recoverWith(pf)
  }
}
