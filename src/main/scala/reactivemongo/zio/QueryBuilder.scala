/*
 * Wraps a ReactiveMongo collection query builder so query options can be chained from ZIO code,
 * taking zio Duration for time limits. Each option method passes its argument to the wrapped
 * builder and wraps whatever builder that call returns in a new QueryBuilder via copy. Calls can
 * be chained in any order, and the wrapper keeps no state beyond the wrapped builder.
 */
package reactivemongo.zio

import reactivemongo.api.{ Collation, ReadConcern }
import reactivemongo.api.bson.BSONDocument
import reactivemongo.api.bson.collection.{ BSONCollection, BSONSerializationPack }

import zio.Duration

/**
 * As a value class with a single field, the wrapper usually costs no extra allocation, and copy
 * only swaps that one field.
 */
final case class QueryBuilder(
    builder: BSONCollection#QueryBuilder
) extends AnyVal {

  @inline def projection[Pjn](p: Pjn)(implicit writer: BSONSerializationPack.Writer[Pjn]): QueryBuilder = copy(builder.projection(p))

  @inline def projection(document: BSONDocument): QueryBuilder = copy(builder.projection(document))

  @inline def skip(n: Int): QueryBuilder = copy(builder.skip(n))

  @inline def sort(document: BSONDocument): QueryBuilder = copy(builder.sort(document))

  /**
   * Flag-taking methods default to true, so explain() turns the option on, while explain(false)
   * passes false through unchanged.
   */
  @inline def explain(flag: Boolean = true): QueryBuilder = copy(builder.explain(flag))

  @inline def snapshot(flag: Boolean = true): QueryBuilder = copy(builder.snapshot(flag))

  @inline def comment(message: String): QueryBuilder = copy(builder.comment(message))

  /**
   * Duration.toMillis drops any part below a millisecond, so 1500 microseconds become a 1 ms
   * limit.
   */
  @inline def maxTime(d: Duration): QueryBuilder =
    copy(builder.maxTimeMs(d.toMillis))

  /**
   * Converted the same way as maxTime, so a 2-second Duration is passed on as 2000.
   */
  @inline def maxAwaitTime(d: Duration): QueryBuilder = copy(builder.maxAwaitTimeMs(d.toMillis))

  @inline def singleBatch(flag: Boolean = true): QueryBuilder =
    copy(builder.singleBatch(flag))

  @inline def readConcern(concern: ReadConcern): QueryBuilder =
    copy(builder.readConcern(concern))

  @inline def maxScan(max: Double): QueryBuilder = copy(builder.maxScan(max))

  @inline def returnKey(flag: Boolean = true): QueryBuilder =
    copy(builder.returnKey(flag))

  @inline def showRecordId(flag: Boolean = true): QueryBuilder =
    copy(builder.showRecordId(flag))

  @inline def max(document: BSONDocument): QueryBuilder =
    copy(builder.max(document))

  @inline def min(document: BSONDocument): QueryBuilder =
    copy(builder.min(document))

  @inline def collation(collation: Collation): QueryBuilder =
    copy(builder.collation(collation))

  @inline def awaitData: QueryBuilder =
    copy(builder.awaitData)

  @inline def batchSize(n: Int): QueryBuilder = copy(builder.batchSize(n))

  @inline def exhaust: QueryBuilder = copy(builder.exhaust)

  @inline def noCursorTimeout: QueryBuilder =
    copy(builder.noCursorTimeout)

  @inline def allowPartialResults: QueryBuilder =
    copy(builder.allowPartialResults)

  @inline def slaveOk: QueryBuilder = copy(builder.slaveOk)

  @inline def tailable: QueryBuilder = copy(builder.tailable)
}
