/*
 * Runs a query builder, drawn from the collection in the environment, as ZIO effects or a ZStream.
 * Each method reads the optional overriding read preference, then gets the builder and passes that
 * preference on if one is set.
 */
package reactivemongo.zio

import reactivemongo.api.bson.collection.BSONSerializationPack

import reactivemongo.zio.streams.cursorProducer

import zio.stream.ZStream
import zio.{RIO, Trace}

case class ZQueryBuilder(
    private val builder: zio.URIO[BZONCollection, BZONCollection#QueryBuilder]) {
  def one[T: BSONSerializationPack.Reader](
      implicit trace: Trace
    ): RIO[BZONCollection, Option[T]] =
    MongoOverrideContext.readPreferenceWith { rp =>
      for {
        b <- builder
        // fromFuture supplies the execution context that the driver's Future-returning query calls
        // need.
        r <- zio.ZIO.fromFuture { implicit ec =>
          rp.fold(b.one[T])(b.one[T](_))
        }
      } yield r
    }

  def requireOne[T: BSONSerializationPack.Reader](
      implicit trace: Trace
    ): RIO[BZONCollection, T] =
    MongoOverrideContext.readPreferenceWith { rp =>
      for {
        b <- builder
        r <- zio.ZIO.fromFuture { implicit ec =>
          rp.fold(b.requireOne[T])(b.requireOne[T](_))
        }
      } yield r
    }

  def stream[T: BSONSerializationPack.Reader](
      maxDocs: Int = Int.MaxValue,
      err: ZCursor.ZErrorHandler[Option[T]] = ZCursor.FailOnError[Option[T]]()
    )(implicit trace: Trace
    ): ZStream[BZONCollection, Throwable, T] = {
    // unwrap turns the effect that builds the cursor into the stream itself, so the builder and
    // read preference are resolved only when the stream runs.
    ZStream.unwrap(
      MongoOverrideContext.readPreferenceWith { rp =>
        builder.map { b =>
          // Without an overriding read preference, the builder's default applies
          rp.fold(
            b.cursor[T]()
          )(b.cursor[T](_)).documentStream(maxDocs, err)
        }
      }
    )
  }
}
