/*
 * Holds every option of an aggregation over a BSON collection in one immutable context, then turns
 * it into a cursor whose results are decoded with the given reader. The factory builds the
 * context, passes it to a ZAggregator through prepared, and returns that aggregator's cursor, so
 * callers get a Cursor.WithOps[T] and never handle the context themselves.
 */
package reactivemongo.zio.aggregation

import scala.concurrent.duration.FiniteDuration

import reactivemongo.api.{
  BSONHint,
  Collation,
  Cursor,
  CursorOptions,
  ReadConcern,
  ReadPreference,
  WriteConcern
}
import reactivemongo.api.bson.BSONDocumentReader
import reactivemongo.api.bson.collection.BSONSerializationPack
import reactivemongo.api.collections.GenericCollection

/**
 * The optional settings (batchSize, maxTime, hint, comment, collation) stay as Option values, and
 * the context only stores them, without checking them or filling in defaults.
 */
final class ZAggregatorContext[T](
    val collection: GenericCollection[BSONSerializationPack.type],
    val pipeline: List[PipelineOperator],
    val explain: Boolean,
    val allowDiskUse: Boolean,
    val bypassDocumentValidation: Boolean,
    val readConcern: ReadConcern,
    val writeConcern: WriteConcern,
    val readPreference: ReadPreference,
    val batchSize: Option[Int],
    val cursorOptions: CursorOptions,
    val maxTime: Option[FiniteDuration],
    val reader: BSONDocumentReader[T],
    val hint: Option[BSONHint],
    val comment: Option[String],
    val collation: Option[Collation]) { self =>
  /**
   * Builds a new ZAggregator from the whole context on every call and caches nothing, so two calls
   * give two separate aggregators.
   */
  def prepared: ZAggregator[T] = new ZAggregator[T](self)
}

object ZAggregatorContext {
  def make[T](
      coll: GenericCollection[BSONSerializationPack.type],
      pipeline: List[PipelineOperator],
      explain: Boolean,
      allowDiskUse: Boolean,
      bypassDocumentValidation: Boolean,
      readConcern: ReadConcern,
      writeConcern: WriteConcern,
      readPreference: ReadPreference,
      batchSize: Option[Int],
      cursorOptions: CursorOptions,
      maxTime: Option[FiniteDuration],
      reader: BSONDocumentReader[T],
      hint: Option[BSONHint],
      comment: Option[String],
      collation: Option[Collation]): Cursor.WithOps[T] =
    // Arguments are passed by position, so they must keep the constructor's order; swapping two
    // Booleans, such as explain and allowDiskUse, would still compile.
    new ZAggregatorContext[T](
      coll,
      pipeline,
      explain,
      allowDiskUse,
      bypassDocumentValidation,
      readConcern,
      writeConcern,
      readPreference,
      batchSize,
      cursorOptions,
      maxTime,
      reader,
      hint,
      comment,
      collation).prepared.cursor
}
