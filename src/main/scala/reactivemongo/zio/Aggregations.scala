/*
 * Lazily streams aggregation results, decoded as T, from the collection in the ZIO environment.
 * When the stream runs, it reads the fiber's override context, builds an aggregation cursor from
 * it and the collection, and streams that cursor's documents.
 */
package reactivemongo.zio

import zio.{ NonEmptyChunk, Trace, ZIO }
import zio.stream.ZStream
import reactivemongo.zio.aggregation.{ PipelineOperator, ZAggregatorContext }
import reactivemongo.zio.streams.cursorProducer
import reactivemongo.api.bson.collection.BSONSerializationPack
import reactivemongo.api.{ Accessors, CursorOptions }

trait Aggregations {

  def aggregateWith[T: BSONSerializationPack.Reader](
      explain: Boolean = false,
    allowDiskUse: Boolean = false,
    bypassDocumentValidation: Boolean = false,
    batchSize: Option[Int] = None
  )(
      pipeline: NonEmptyChunk[PipelineOperator]
  )(implicit trace: Trace): ZStream[BZONCollection, Throwable, T] =
    // unwrap defers all setup until the stream runs, so the override context is read afresh on
    // each run, not when aggregateWith is called.
    ZStream.unwrap(
      ZIO.service[BZONCollection].flatMap { coll =>
        MongoOverrideContext.overrideMongoContext.get.flatMap { ctx =>
          // attempt turns any exception thrown while building the cursor into a Throwable failure
          // of the stream.
          ZIO.attempt {
            // Settings from the fiber's override context take precedence over the collection's
            val aggregateCursor = ZAggregatorContext.make[T](
              coll,
              pipeline.toList,
              explain,
              allowDiskUse,
              bypassDocumentValidation,
              readConcern = ctx.readConcern.getOrElse(Accessors.readConcern(coll)),
              readPreference = ctx.readPreference.getOrElse(coll.readPreference),
              writeConcern = ctx.writeConcern.getOrElse(Accessors.writeConcern(coll)),
              batchSize = batchSize,
              cursorOptions = CursorOptions.empty,
              maxTime = None,
              reader = implicitly[BSONSerializationPack.Reader[T]],
              hint = None,
              comment = None,
              collation = None
            )

            cursorProducer[T].produce(aggregateCursor).documentStream()
          }
        }
      }
    )
}
