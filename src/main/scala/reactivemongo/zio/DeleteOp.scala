package reactivemongo.zio

import reactivemongo.api.{ Accessors, Collation }
import reactivemongo.api.bson.BSONDocument
import reactivemongo.api.bson.collection.BSONSerializationPack

import reactivemongo.api.commands.WriteResult

import reactivemongo.core.errors.ReactiveMongoException

import reactivemongo.zio.results.MultiBulkWriteResult

import zio.{ Trace, URIO, ZIO }

/**
 * A [[https://docs.mongodb.com/manual/reference/command/delete/ delete operation]].
 *
 * As the operation is ordered or not, the evaluation of the
 * effect [[zio.ZIO]] time may lead to different behaviour
 * (see `ordered` parameter). 
 *
 * @param ordered the `ordered` behaviour
 */
final case class DeleteOp private[zio] (
    private val ordered: Boolean) {
  import MongoOverrideContext.writeConcernWith

  /**
   * The builder for the delete operations sequence.
   */
  val builder: URIO[BZONCollection, BZONCollection#DeleteBuilder] =
    writeConcernWith[BZONCollection, Nothing, BZONCollection#DeleteBuilder] { wc =>
      ZIO.serviceWith[BZONCollection] { c =>
        // Without an overriding write concern in context, the collection's own default is used.
        wc.fold(c.delete(ordered))(c.delete(ordered, _))
      }
    }

  /** Deletes one matching document. */
  def one[Q](q: Q, limit: Option[Int] = None, collation: Option[Collation] = None)(implicit qw: BSONSerializationPack.Writer[Q]): ZIO[BZONCollection, ReactiveMongoException, WriteResult] = builder.flatMap { b =>
    ZIO.fromFuture { implicit ec =>
      b.one(q, limit, collation)
    }
  }.refineOrDie[ReactiveMongoException] {
    // Only ReactiveMongoException stays a typed failure; any other error from the future becomes a
    // defect and ends the fiber.
    case err: ReactiveMongoException => err
  }

  /**
   * Creates a delete element to be used for the [[many]] operation.
   *
   * @param q the selector for the documents to be removed
   */
  def element[Q](q: Q, limit: Option[Int] = None, collation: Option[Collation] = None)(implicit qw: BSONSerializationPack.Writer[Q], trace: Trace): ZIO[Any, ReactiveMongoException, DeleteElement] = ZIO.attempt {
    // Wrapped in attempt so a throwing writer surfaces as an effect failure; unless it is a
    // ReactiveMongoException, it then dies below.
    BSONSerializationPack.serialize(q, qw)
  }.map { query =>
    // A missing limit becomes 0, which deletes every matching document rather than one; pass
    // Some(1) to delete at most a single match.
    new DeleteElement(query, limit.getOrElse(0), collation)
  }.refineOrDie[ReactiveMongoException] {
    case err: ReactiveMongoException => err
  }

  /**
   * Deletes many matching documents.
   *
   * @param deletes the elements created by [[element]]
   */
  def many(deletes: Iterable[DeleteElement])(implicit trace: Trace): ZIO[BZONCollection, ReactiveMongoException, MultiBulkWriteResult] = writeConcernWith[BZONCollection, ReactiveMongoException, MultiBulkWriteResult] { wc =>
    ZIO.serviceWithZIO[BZONCollection] { c =>
      ZIO.fromFuture { implicit ec =>
        wc.fold(c.delete(ordered))(c.delete(ordered, _)).
          many(deletes.map(_.toElement(c)))
      }.map(MultiBulkWriteResult(_)).refineOrDie[ReactiveMongoException] {
        case err: ReactiveMongoException => err
      }
    }
  }
}

/**
 * A [[DeleteOp delete operation]] element,
 * to be used for multiple deletes with [[DeleteOp.many]].
 *
 * @param q the query that matches the documents to delete
 * @param limit the maximum number of matching documents to delete.
 * If `limit` is 1, limits it to a single delete; if limit is 0, then all
 * matching documents will be deleted.
 * @param collation the collation
 */
final class DeleteElement(
    val q: BSONDocument,
    val limit: Int,
    val collation: Option[Collation]) {

  /**
   * The result type depends on the given collection, so elements must be converted against the
   * same instance that runs the delete.
   */
  private[zio] def toElement(coll: BZONCollection): coll.DeleteElement =
    Accessors.deleteElement(coll)(q, limit, collation)
}
