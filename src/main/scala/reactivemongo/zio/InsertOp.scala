/*
 * Wraps the collection's future-based insert builder in ZIO effects: each call resolves a builder
 * from the environment's collection, runs a single or bulk insert, and narrows failures to
 * ReactiveMongoException.
 */
package reactivemongo.zio

import zio.{ Trace, ZIO }

import reactivemongo.core.errors.ReactiveMongoException

import reactivemongo.api.commands.WriteResult
import reactivemongo.api.bson.collection.BSONSerializationPack

import reactivemongo.zio.results.MultiBulkWriteResult

final case class InsertOp private[zio] (ordered: Boolean) {

  // Uses the write concern from the override context when one is set
  private val builder = MongoOverrideContext.writeConcernWith { wc =>
    ZIO.serviceWith[BZONCollection] { b =>
      // With no write concern set, the collection's default insert builder is used; a set concern
      // is passed explicitly.
      wc.fold(b.insert(ordered))(b.insert(ordered, _))
    }
  }

  /**
   * Any failure that is not a ReactiveMongoException becomes a defect rather than a typed error.
   */
  def one[T: BSONSerializationPack.Writer](document: T)(implicit trace: Trace): ZIO[BZONCollection, ReactiveMongoException, WriteResult] = builder.flatMap { b =>
    ZIO.fromFuture { implicit ec =>
      b.one(document)
    }
  }.refineOrDie[ReactiveMongoException] { case cause: ReactiveMongoException => cause }

  /**
   * The driver's bulk result is converted to MultiBulkWriteResult before errors are narrowed.
   */
  def many[T: BSONSerializationPack.Writer](documents: Iterable[T])(implicit trace: Trace): ZIO[BZONCollection, ReactiveMongoException, MultiBulkWriteResult] = builder.flatMap { b =>
    ZIO.fromFuture { implicit ec =>
      b.many(documents)
    }
  }.map(MultiBulkWriteResult(_)).refineOrDie[ReactiveMongoException] { case cause: ReactiveMongoException => cause }
}
