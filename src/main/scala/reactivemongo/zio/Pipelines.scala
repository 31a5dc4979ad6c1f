package reactivemongo.zio

import zio.{ Chunk, ZIO, Trace }
import zio.stream.ZPipeline

import reactivemongo.api.bson.collection.BSONSerializationPack

import reactivemongo.api.Collation

import reactivemongo.core.errors.ReactiveMongoException

import reactivemongo.zio.results.MultiBulkWriteResult

/** Collection of reusable pipelines. */
object Pipelines {

  /**
   * Returns a pipeline to insert many documents by batch,
   * emitting one write result per chunk.
   *
   * @tparam T the type to be written as document
   */
  def insertAll[T: BSONSerializationPack.Writer](
      implicit
      trace: Trace
    ): ZPipeline[BZONCollection, ReactiveMongoException, T, MultiBulkWriteResult] =
    // Each upstream chunk becomes one insert-many call and one result. Unlike updateAll, empty
    // chunks are not skipped here.
    ZPipeline.mapChunksZIO { (in: Chunk[T]) =>
      Mongo.insert.many(in).map { a =>
        Chunk.single(MultiBulkWriteResult(a.result))
      }
    }

  /**
   * Returns a pipeline to update many documents by batch,
   * emitting one write result per non-empty chunk.
   *
   * @tparam S the type for the query to select documents to be updated
   * @tparam T the type for the update values
   */
  def updateAll[S: BSONSerializationPack.Writer, T: BSONSerializationPack.Writer](
      upsert: Boolean = false,
      multi: Boolean = false,
      collation: Option[Collation] = None
    )(implicit trace: Trace
    ): ZPipeline[BZONCollection, ReactiveMongoException, (S, T), MultiBulkWriteResult] =
    ZPipeline.mapChunksZIO { (in: Chunk[(S, T)]) =>
      // An empty chunk sends no update and emits nothing, so there can be fewer results than
      // upstream chunks.
      in.nonEmptyOrElse[ZIO[BZONCollection, ReactiveMongoException, Chunk[MultiBulkWriteResult]]](ZIO.succeed(Chunk.empty)) { updates =>
        (updates.mapZIO {
          case (selector, update) =>
            Mongo.update.element(
              selector,
              update,
              upsert = upsert,
              multi = multi,
              collation
            )
        }.flatMap { elements =>
          // All elements of one chunk go in a single bulk update, so upstream chunking sets the
          // batch size.
          Mongo.update.many(elements)
        }).map { a =>
          Chunk.single(MultiBulkWriteResult(a.result))
        }
      }
    }
}
