/*
 * Generates BSON object ids through a factory held in a FiberRef, so a fiber can swap in its own
 * factory for part of its work. The default factory reads the ZIO Clock in milliseconds, so a test
 * clock changes the ids it makes. The companion's generate uses whichever factory the current
 * fiber holds.
 */
package reactivemongo.zio

import java.util.concurrent.TimeUnit

import zio.{FiberRef, Scope, UIO, Unsafe, ZIO, Clock, Trace}

import reactivemongo.api.bson.BSONObjectID

trait ObjectIdFactory {
  def generate(
      fillOnlyTimestamp: Boolean = false
    )(implicit trace: Trace
    ): UIO[BSONObjectID]
}
object ObjectIdFactory {
  val default: ObjectIdFactory = new ObjectIdFactory {
    override def generate(
        fillOnlyTimestamp: Boolean
      )(implicit trace: Trace
      ): UIO[BSONObjectID] =
      Clock
        .currentTime(TimeUnit.MILLISECONDS)
        .map(BSONObjectID.fromTime(_, fillOnlyTimestamp))
  }
  private[zio] val currentObjectIdFactory: FiberRef[ObjectIdFactory] =
    Unsafe.unsafe { implicit u: Unsafe =>
      FiberRef.unsafe.make(default)
    }

  /**
   * Generate a new [[BSONObjectID]]
   *
   * @param fillOnlyTimestamp if the timestamp should be filled (see [[BSONObjectID.fromTime()]]).
   */
  def generate(
      fillOnlyTimestamp: Boolean = false
    )(implicit trace: Trace
    ): UIO[BSONObjectID] =
    currentObjectIdFactory.getWith(_.generate(fillOnlyTimestamp))

  def withObjectId[R, E, A <: ObjectIdFactory, B](
      factory: => A
    )(zio: ZIO[R, E, B]
    ): ZIO[R, E, B] =
    // The previous factory is ignored while zio runs and is restored once it completes, whether it
    // succeeds or fails.
    currentObjectIdFactory.locallyWith(_ => factory)(zio)

  def withObjectIdScoped[A <: ObjectIdFactory](
      factory: => A
    ): ZIO[Scope, Nothing, Unit] =
    // Unlike withObjectId, the override lasts until the enclosing Scope closes rather than for a
    // single effect.
    currentObjectIdFactory.locallyScopedWith(_ => factory)
}
