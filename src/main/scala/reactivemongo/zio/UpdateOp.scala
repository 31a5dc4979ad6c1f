/*
 * Runs MongoDB update commands as ZIO effects against a BZONCollection taken from the environment.
 * An UpdateOp fixes the ordered and bypass-validation flags. Each run reads an optional write
 * concern through MongoOverrideContext and builds the driver's update builder with it.
 * UpdateElement values from the element overloads carry a serialized query plus either an update
 * document or a pipeline, and become driver elements only when sent. The sending methods lift
 * Future-based driver calls with ZIO.fromFuture and keep only ReactiveMongoException as a typed
 * failure, so other throwables become defects.
 */
package reactivemongo.zio

import zio.{ NonEmptyChunk, Trace, URIO, ZIO }

import reactivemongo.core.errors.ReactiveMongoException

import reactivemongo.api.{ Collation, WriteConcern }

import reactivemongo.api.bson.BSONDocument
import reactivemongo.api.bson.collection.BSONSerializationPack

import reactivemongo.api.collections.GenericCollection
import reactivemongo.zio.aggregation.ZAggregationFramework
import reactivemongo.zio.results._

final case class UpdateOp private[zio] (
    ordered: Boolean,
    bypassDocumentValidation: Boolean) {

  /**
   * A ZIO value rather than a built builder, so it is evaluated anew on each run and picks up
   * whatever write concern override is in scope at that time.
   */
  private val builder: URIO[BZONCollection, GenericCollection[ZPack]#UpdateBuilder] =
    MongoOverrideContext.writeConcernWith[BZONCollection, Nothing, GenericCollection[ZPack]#UpdateBuilder] {
      (wc: Option[WriteConcern]) =>
        ZIO.serviceWith[BZONCollection] { b =>
          // With no override the overload without a write concern is used; with one, it is passed
          // explicitly between the two flags.
          wc.fold(b.update(ordered, bypassDocumentValidation)) { x =>
            b.update(ordered, x, bypassDocumentValidation)
          }
        }
    }

  def one[Q, U](
      q: Q,
      u: U,
      upsert: Boolean = false,
      multi: Boolean = false
    )(implicit
      qw: BSONSerializationPack.Writer[Q],
      uw: BSONSerializationPack.Writer[U],
      trace: Trace
    ): ZIO[BZONCollection, ReactiveMongoException, UpdateWriteResult] =
    builder
      .flatMap { b =>
        // fromFuture hands in the ExecutionContext the driver's Future-returning call needs.
        ZIO.fromFuture { implicit ec =>
          b.one(q, u, upsert, multi)
        }
      }
      .map(UpdateWriteResult(_))
      .refineOrDie[ReactiveMongoException] {
        case e: ReactiveMongoException => e
      }

  def one[Q](
      q: Q,
      pipeline: ZAggregationFramework.Pipeline,
      upsert: Boolean,
      multi: Boolean,
      collation: Option[Collation],
      arrayFilters: Seq[BSONDocument]
    )(implicit
      writer: BSONSerializationPack.Writer[Q],
      trace: Trace
    ): ZIO[BZONCollection, ReactiveMongoException, UpdateWriteResult] =
    ZIO.serviceWithZIO[BZONCollection] { coll =>
      builder
        .flatMap { b =>
          // element fails with Throwable; the refineOrDie below narrows that, so a
          // non-ReactiveMongoException from serialization dies.
          element(q, pipeline, upsert, multi, collation, arrayFilters).flatMap {
            el =>
              ZIO.fromFuture { implicit ec =>
                // A new builder on coll reuses b's ordered flag, write concern and validation
                // flag, then sends the one element converted for this collection.
                coll
                  .update(b.ordered, b.writeConcern, b.bypassDocumentValidation)
                  .one(el.toElement(coll))
              }
          }
        }
        .map(UpdateWriteResult(_))
        .refineOrDie[ReactiveMongoException] {
          case e: ReactiveMongoException => e
        }
    }

  @SuppressWarnings(Array("VariableShadowing"))
  def element[Q](
      q: Q,
      u: ZAggregationFramework.Pipeline,
      upsert: Boolean,
      multi: Boolean,
      collation: Option[Collation],
      arrayFilters: Seq[BSONDocument]
    )(implicit
      writer: BSONSerializationPack.Writer[Q]
    ): ZIO[Any, Throwable, UpdateElement] =
    // attempt turns a throwing query writer into a failure; each pipeline stage is rendered with
    // makePipe and wrapped in Right, marking a pipeline update rather than a document.
    ZIO
      .attempt(BSONSerializationPack.serialize(q, writer))
      .map { query =>
        new UpdateElement(
          query,
          Right(u.map(_.makePipe)),
          upsert,
          multi,
          collation,
          arrayFilters
        )
      }

  def element[Q: BSONSerializationPack.Writer, U: BSONSerializationPack.Writer](
      q: Q,
      u: U,
      upsert: Boolean = false,
      multi: Boolean = false
    )(implicit
      trace: Trace
    ): ZIO[BZONCollection, ReactiveMongoException, UpdateElement] =
    // Defaults give no collation and no array filters, so element(q, u) equals element(q, u,
    // false, false, None, Seq.empty).
    element(q, u, upsert, multi, None, Seq.empty)

  def element[Q: BSONSerializationPack.Writer, U: BSONSerializationPack.Writer](
      q: Q,
      u: U,
      upsert: Boolean,
      multi: Boolean,
      collation: Option[Collation]
    )(implicit
      trace: Trace
    ): ZIO[BZONCollection, ReactiveMongoException, UpdateElement] =
    element(q, u, upsert, multi, collation, Seq.empty)

  def element[Q, U](
      q: Q,
      u: U,
      upsert: Boolean,
      multi: Boolean,
      collation: Option[Collation],
      arrayFilters: Seq[BSONDocument]
    )(implicit
      qw: BSONSerializationPack.Writer[Q],
      uw: BSONSerializationPack.Writer[U],
      trace: Trace
    ): ZIO[Any, ReactiveMongoException, UpdateElement] =
    ZIO
      .attempt(BSONSerializationPack.serialize(q, qw))
      .map { query =>
        // Left marks a plain update document, as opposed to the Right pipeline form.
        new UpdateElement(
          query,
          Left(BSONSerializationPack.serialize(u, uw)),
          upsert,
          multi,
          collation,
          arrayFilters
        )
      }
      .refineOrDie[ReactiveMongoException] {
        case e: ReactiveMongoException => e
      }

  @SuppressWarnings(Array("VariableShadowing"))
  def many(
      updates: NonEmptyChunk[UpdateElement]
    )(implicit
      trace: Trace
    ): ZIO[BZONCollection, ReactiveMongoException, MultiBulkWriteResult] =
    // NonEmptyChunk guarantees a head, which the driver's many(first, rest) signature requires.
    MongoOverrideContext.writeConcernWith { w =>
      ZIO.serviceWithZIO[BZONCollection] { c =>
        ZIO
          .fromFuture { implicit ec =>
            w.fold(c.update(ordered, bypassDocumentValidation)) { x =>
              c.update(ordered, x, bypassDocumentValidation)
            }.many(updates.head.toElement(c), updates.tail.map(_.toElement(c)))
              .map(MultiBulkWriteResult(_))
          }
          .refineOrDie[ReactiveMongoException] {
            case e: ReactiveMongoException => e
          }
      }
    }

  /**
   * collectAll runs the element effects one after another in chunk order and keeps that order; the
   * first failure stops it and no update is sent.
   */
  def collectMany[R](
      updates: NonEmptyChunk[
        ZIO[R, ReactiveMongoException, UpdateElement]
      ]
    )(implicit
      trace: Trace
    ): ZIO[
      R with BZONCollection,
      ReactiveMongoException,
      MultiBulkWriteResult
    ] = ZIO.collectAll(updates).flatMap(els => many(els))
}

/**
 * Holds one update statement: q is the selector and u is either an update document (Left) or
 * pipeline stages (Right).
 */
final class UpdateElement(
    val q: BSONDocument,
    val u: Either[BSONDocument, Seq[BSONDocument]],
    val upsert: Boolean,
    val multi: Boolean,
    val collation: Option[Collation],
    val arrayFilters: Seq[BSONDocument]) {

  /**
   * The driver's UpdateElement is a type inside a collection instance, so conversion needs the
   * collection that will run the write.
   */
  private[zio] def toElement(coll: BZONCollection): coll.UpdateElement =
    new coll.UpdateElement(
      q = q,
      u = u,
      upsert = upsert,
      multi = multi,
      collation = collation,
      arrayFilters = arrayFilters)
}
