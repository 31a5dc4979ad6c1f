package reactivemongo.zio

import zio.{FiberRef, ZIO, Trace, Unsafe}

import reactivemongo.api.{FailoverStrategy, ReadConcern, ReadPreference, WriteConcern}

/**
 * Context that contains overrides for default Mongo settings.
 * @param readPreference an optional [[ReadPreference]]
 * @param readConcern an optional [[ReadConcern]]
 * @param writeConcern an optional [[WriteConcern]]
 * @param failoverStrategy an optional [[FailoverStrategy]]
 */
case class MongoOverrideContext(
    readPreference: Option[ReadPreference] = None,
    readConcern: Option[ReadConcern] = None,
    writeConcern: Option[WriteConcern] = None,
    failoverStrategy: Option[FailoverStrategy] = None) {}
object MongoOverrideContext {
  /**
   * A single fiber-local slot created once when this object loads. Its initial value has every
   * field None, so accessors see no overrides until a caller sets one. Fibers forked later start
   * from the forking fiber's current value.
   */
  private[zio] val overrideMongoContext: FiberRef[MongoOverrideContext] =
    Unsafe.unsafe { implicit u: Unsafe =>
      FiberRef.unsafe.make(MongoOverrideContext())
    }

  /**
   * The context is read when the returned effect runs, not when it is built, so it reflects the
   * current fiber's value at that moment.
   */
  def mongoContextWith[R, E, A](
      f: MongoOverrideContext => ZIO[R, E, A]
    )(implicit trace: Trace
    ): ZIO[R, E, A] = overrideMongoContext.getWith(f)

  /**
   * Retrieves the [[ReadPreference]] override from the [[overrideMongoContext]]
   */
  def readPreferenceWith[R, E, A](
      f: Option[ReadPreference] => ZIO[R, E, A]
    )(implicit trace: Trace
    ): ZIO[R, E, A] = mongoContextWith(ctx => f(ctx.readPreference))

  /**
   * Retrieves the [[ReadConcern]] override from the [[overrideMongoContext]]
   */
  def readConcernWith[R, E, A](
      f: Option[ReadConcern] => ZIO[R, E, A]
    )(implicit trace: Trace
    ): ZIO[R, E, A] = mongoContextWith(ctx => f(ctx.readConcern))

  /**
   * Retrieves the [[WriteConcern]] override from the [[overrideMongoContext]]
   */
  def writeConcernWith[R, E, A](
      f: Option[WriteConcern] => ZIO[R, E, A]
    )(implicit trace: Trace
    ): ZIO[R, E, A] = mongoContextWith(ctx => f(ctx.writeConcern))

  /**
   * Retrieves the [[FailoverStrategy]] override from the [[overrideMongoContext]]
   */
  def failoverStrategyWith[R, E, A](
      f: Option[FailoverStrategy] => ZIO[R, E, A]
    )(implicit trace: Trace
    ): ZIO[R, E, A] = mongoContextWith(ctx => f(ctx.failoverStrategy))
}
