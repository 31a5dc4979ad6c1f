package reactivemongo.zio

import reactivemongo.api.AsyncDriver

import org.apache.pekko.actor.ActorSystem

import zio.{ Scope, Trace, ZIO, ZLayer }

/**
 * A layer that acquires and releases an [[reactivemongo.api.AsyncDriver]].
 *
 * {{{
 * val mongoURI: String = "mongodb://127.0.0.1:27017"
 *
 * MongoDriver.layer >>> Connection.fromConnectionString(mongoURI) >>> Mongo.layer("database")
 * }}}
 */
object MongoDriver {
  /**
   * An effect that creates an [[reactivemongo.api.AsyncDriver]] that cleans itself up.
   *
   * {{{
   * import zio._
   * import reactivemongo.api._
   * import reactivemongo.zio._
   *
   * val driver: ZIO[Scope, Nothing, MongoDriver] = MongoDriver.make
   * }}}
   */
  def make(implicit trace: Trace): ZIO[Scope, Nothing, AsyncDriver] = {
    import zio._

    // `ZIO.succeed` treats an exception thrown by the AsyncDriver constructor as a defect, not a
    // typed failure, hence error type Nothing.
    ZIO
      .succeed(AsyncDriver())
      .withFinalizer(d =>
        ZIO
          .fromFuture { implicit ec =>
            // Close is given 10 seconds, and the ZIO timeout is also 10 seconds. Past that,
            // waiting stops with None and release continues, without cancelling the Future.
            // `orDie` is needed because a finalizer cannot fail; a failed close becomes a defect.
            d.close(
              scala.concurrent.duration.FiniteDuration(
                10,
                java.util.concurrent.TimeUnit.SECONDS
              )
            )
          }
          .timeout(10.seconds)
          .orDie
      )
  }

  /**
   * A layer which provides [[MongoDriver]].
   *
   * {{{
   * import zio._
   * import reactivemongo.api._
   * import reactivemongo.zio._
   *
   * val driver: ZIO[MongoDriver, Throwable, MongoDriver] = ???
   * driver.provide(MongoDriver.layer)
   * }}}
   */
  def layer(implicit trace: Trace): ZLayer[Any, Nothing, AsyncDriver] =
    // Each build of this layer creates its own driver, closed when the layer is released.
    ZLayer.scoped(make)

  /**
   * An effect that provides the `ActorSystem` being used by the underlying `AsyncDriver`.
   *
   * @see [[reactivemongo.api.AsyncDriver.system]]
   *
   * {{{
   * import zio._
   * import org.apache.pekko.actor.ActorSystem
   * import reactivemongo.api._
   * import reactivemongo.zio._
   *
   * val system: ZIO[Any, Nothing, ActorSystem] =
   *   MongoDriver.driverSystem.provideLayer(MongoDriver.layer)
   * }}}
   */
  def driverSystem(implicit trace: Trace): ZIO[AsyncDriver, Nothing, ActorSystem] = {
    // This only reads the driver's ActorSystem; it neither starts nor stops it.
    ZIO.serviceWith[AsyncDriver](_.system)
  }
}
