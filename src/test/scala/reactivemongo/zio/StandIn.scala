package reactivemongo.zio

import de.bwaldvogel.mongo.MongoServer

import zio.{ URIO, ZIO, ZLayer }

/** The server stand-in of stubs/, started in-process on a free port. */
object StandIn {
  val server: ZLayer[Any, Throwable, MongoServer] =
    ZLayer.scoped(ZIO.acquireRelease(ZIO.attempt(stubs.MongoStandIn.start(0)))(s => ZIO.succeed(s.shutdownNow())))

  def uri(path: String): URIO[MongoServer, String] =
    ZIO.serviceWith[MongoServer](s => s"mongodb://127.0.0.1:${s.getLocalAddress.getPort}/$path")

  /** Mongo on the database `test`, joined from a connection string as a user does. */
  val mongo: ZLayer[MongoServer, Throwable, Mongo] =
    ZLayer.scoped(uri("test").flatMap(Mongo.fromConnectionStringScoped(_)))
}
