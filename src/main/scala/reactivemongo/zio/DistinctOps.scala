package reactivemongo.zio

import scala.collection.Factory

import zio.{ Trace, ZIO }

import reactivemongo.api.{ Accessors, Collation, ReadConcern }
import reactivemongo.api.bson.BSONDocument
import reactivemongo.api.bson.collection.BSONSerializationPack

import reactivemongo.core.errors.ReactiveMongoException

/**
 * To get the distinct values of a field for a collection or a view.
 */
trait DistinctOps {

  /**
   * Finds the distinct values for a specified `key` across a collection.
   *
   * @param key the field for which to return distinct values
   * @param selector the optional document selector
   * @param readConcern the read concern to use for the command (default: the one of the collection)
   * @param collation the optional collation
   *
   * @tparam T the element type of the distinct values
   * @tparam M the container type
   */
  def distinct[T, M[_] <: Iterable[_]](
      key: String,
      selector: Option[BSONDocument] = None,
      readConcern: Option[ReadConcern] = None,
      collation: Option[Collation] = None
    )(implicit
      reader: BSONSerializationPack.NarrowValueReader[T],
      cbf: Factory[T, M[T]],
      trace: Trace
    ): ZIO[BZONCollection, ReactiveMongoException, M[T]] =
    ZIO.serviceWithZIO[BZONCollection] { coll =>
      // The future is given the ExecutionContext that ZIO supplies, so callers need no implicit
      // one in scope.
      ZIO.fromFuture[M[T]] { implicit ec: scala.concurrent.ExecutionContext =>
        // A missing read concern falls back to the collection's own one.
        coll.distinct[T, M](
          key,
          selector,
          readConcern.getOrElse(Accessors.readConcern(coll)),
          collation
        )
      }
    }.refineOrDie[ReactiveMongoException] {
      // Only ReactiveMongoException stays a typed failure; any other error from the future becomes
      // a defect, so catchAll will not see it.
      case e: ReactiveMongoException => e
    }
}
