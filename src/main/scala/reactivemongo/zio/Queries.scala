package reactivemongo.zio

import scala.concurrent.duration.FiniteDuration

import zio.ZIO

import reactivemongo.api.{ Accessors, BSONHint, Collation }

import reactivemongo.api.bson.{ document, BSONDocument }
import reactivemongo.api.bson.collection.BSONSerializationPack
import reactivemongo.core.errors.ReactiveMongoException

import reactivemongo.zio.results.FindAndModifyResult

/**
 * Query operations on the `BZONCollection` service.
 *
 * @define orderedParam if true, the inserts are processed in order and stop on the first failure; Otherwise they are processed in parallel and continue on the error
 * @define projectionParam the projection, for instance `BSONDocument("fieldToInclude" -> 1, "fieldToExclude" -> 0)`
 */
trait Queries {

  /** Finds the documents matching the given `query`, with the query builder customized by `f`. */
  def findWith[S](query: S)(
      f: QueryBuilder => QueryBuilder
    )(implicit
      sw: BSONSerializationPack.Writer[S]
    ): ZQueryBuilder =
    // Nothing runs at call time. The collection is looked up and `f` is applied only when the
    // wrapped effect runs, and it needs BZONCollection in the environment.
    new ZQueryBuilder(
      ZIO.serviceWith[BZONCollection] { c =>
        f(new QueryBuilder(c.find(query))).builder
      }
    )

  /** Finds all the matching documents (without filtering). */
  def findAll: ZQueryBuilder =
    // Passing `document` as the selector means no filter is applied.
    findWith(document) { identity }

  /** Finds the documents matching the given `query`. */
  def find[S](query: S)(implicit sw: BSONSerializationPack.Writer[S]): ZQueryBuilder = findWith(query) { identity }

  /**
   * Finds the documents matching the given `query`.
   *
   * @tparam S the type of the selector document. An implicit `Writer[S]` must be in the scope.
   * @tparam J the type of the projection object. An implicit `Writer[J]` must be in the scope.
   *
   * @param query the selector document
   * @param projection $projectionParam
   *
   */
  def find[S, J](query: S, projection: Option[J] = None)(implicit sw: BSONSerializationPack.Writer[S], jw: BSONSerializationPack.Writer[J]): ZQueryBuilder =
    // Folding over the Option leaves the builder unchanged for None and applies the projection
    // exactly once for Some.
    findWith(query) { b => projection.foldLeft(b) { (builder, p) => builder.projection(p) } }

  /**
   * `insert()` resolves to the overload with a parameter list, so this is computed once with
   * ordered = false.
   */
  lazy val insert: InsertOp = insert()

  /**
   * Inserts a document.
   *
   * @param ordered $orderedParam
   */
  def insert(ordered: Boolean = false): InsertOp = InsertOp(ordered)

  /**
   * Computed once with the default ordered = false.
   */
  lazy val delete: DeleteOp = delete()

  /**
   * Returns a delete operation.
   */
  def delete(ordered: Boolean = false): DeleteOp = DeleteOp(ordered)

  /**
   * Computed once with ordered and bypassDocumentValidation both false.
   */
  lazy val update: UpdateOp = update()

  /**
   * Returns an update operation.
   */
  def update(ordered: Boolean = false, bypassDocumentValidation: Boolean = false): UpdateOp = {
    UpdateOp(ordered, bypassDocumentValidation)
  }

  /**
   * Counts the documents, without any selector, up to the optional `limit`.
   */
  def count(
      limit: Option[Int]
    )(implicit
      trace: zio.Trace
    ): ZIO[BZONCollection, ReactiveMongoException, Long] =
    // The read concern and read preference from the context take priority, with the collection's
    // values as fallback. Any failure that isn't a ReactiveMongoException turns into a defect
    // through refineOrDie.
    MongoOverrideContext.mongoContextWith {
      ctx =>
        ZIO.service[BZONCollection].flatMap { coll =>
          ZIO.fromFuture { implicit ec =>
            coll.count(
              selector = None,
              limit = limit,
              readConcern =
                ctx.readConcern.getOrElse(Accessors.readConcern(coll)),
              readPreference =
                ctx.readPreference.getOrElse(coll.readPreference)
            )
          }
        }
    }.refineOrDie[ReactiveMongoException] { case e: ReactiveMongoException => e }

  /**
   * Counts the number of documents matching the given `query`.
   *
   * @param query the selector document
   * @param limit the maximum number of documents to count
   * @param skip the number of documents to skip
   * @param hint the index to use (either the index name or the index document)
   */
  def count[S](
      query: S,
      limit: Option[Int] = None,
      skip: Int = 0,
      hint: Option[BSONHint] = None
    )(implicit
      sw: BSONSerializationPack.Writer[S],
      trace: zio.Trace
    ): ZIO[BZONCollection, ReactiveMongoException, Long] =
    // Context overrides win over the collection's own read concern and preference. The refineOrDie
    // keeps only ReactiveMongoException as a typed error, so a failure of the query writer or any
    // other exception ends the fiber as a defect rather than a failure.
    MongoOverrideContext.mongoContextWith {
      ctx =>
        ZIO.service[BZONCollection].flatMap { coll =>
          // The selector is serialized before the count is sent, so a writer failure
          // short-circuits without contacting the server.
          ZIO.fromTry(sw.writeTry(query)).flatMap { q =>
            ZIO.fromFuture { implicit ec =>
              coll.count(
                selector = Some(q),
                limit = limit,
                skip = skip,
                hint = hint.map(_.toHint(coll)),
                readConcern =
                  ctx.readConcern.getOrElse(Accessors.readConcern(coll)),
                readPreference =
                  ctx.readPreference.getOrElse(coll.readPreference)
              )
            }
          }
        }
    }.refineOrDie[ReactiveMongoException] { case e: ReactiveMongoException => e }

  /**
   * Finds a document and then updates it, from this collection.
   * The write concern of the context is used if any, otherwise the one of the collection.
   *
   * @param selector the selector document
   * @param update the update to apply
   * @param fetchNewObject whether to return the updated document instead of the original one
   * @param upsert whether to insert the document if none matches
   * @param sort the optional sort document
   * @param fields the optional projection
   * @param bypassDocumentValidation whether to bypass the document validation
   * @param maxTime the optional time limit
   * @param collation the optional collation
   * @param arrayFilters the array filters
   */
  def findAndUpdate[S, T](
      selector: S,
      update: T,
      fetchNewObject: Boolean = false,
      upsert: Boolean = false,
      sort: Option[BSONDocument] = None,
      fields: Option[BSONDocument] = None,
      bypassDocumentValidation: Boolean = false,
      maxTime: Option[FiniteDuration] = None,
      collation: Option[Collation] = None,
      arrayFilters: Seq[BSONDocument] = Seq.empty
    )(implicit
      swriter: BSONSerializationPack.Writer[S],
      writer: BSONSerializationPack.Writer[T],
      trace: zio.Trace
    ): ZIO[BZONCollection, Throwable, FindAndModifyResult] =
    // Unlike count, errors here stay as plain Throwable and are never refined. The context write
    // concern applies when one is set, and the collection's otherwise.
    MongoOverrideContext.writeConcernWith { wc =>
      ZIO.service[BZONCollection].flatMap { coll =>
        ZIO
          .fromFuture { implicit ec =>
            coll.findAndUpdate(
              selector,
              update,
              fetchNewObject,
              upsert,
              sort,
              fields,
              bypassDocumentValidation,
              wc.getOrElse(Accessors.writeConcern(coll)),
              maxTime,
              collation,
              arrayFilters
            )(swriter, writer, ec)
          }
      }.map(wrapped => new FindAndModifyResult(wrapped))
    }

  /**
   * Finds a document and then removes it, from this collection.
   * The write concern of the context is used if any, otherwise the one of the collection.
   *
   * @param selector the selector document
   * @param sort the optional sort document
   * @param fields the optional projection
   * @param maxTime the optional time limit
   * @param collation the optional collation
   * @param arrayFilters the array filters
   */
  def findAndRemove[S](
      selector: S,
      sort: Option[BSONDocument] = None,
      fields: Option[BSONDocument] = None,
      maxTime: Option[FiniteDuration] = None,
      collation: Option[Collation] = None,
      arrayFilters: Seq[BSONDocument] = Seq.empty
    )(implicit
      swriter: BSONSerializationPack.Writer[S],
      trace: zio.Trace
    ): ZIO[BZONCollection, Throwable, FindAndModifyResult] =
    // As with findAndUpdate, the write concern comes from the context first and errors remain
    // untyped Throwable.
    MongoOverrideContext.writeConcernWith { wc =>
      ZIO.serviceWithZIO[BZONCollection] { coll =>
        ZIO.fromFuture { implicit ec =>
          coll.findAndRemove(
            selector,
            sort,
            fields,
            wc.getOrElse(Accessors.writeConcern(coll)),
            maxTime,
            collation,
            arrayFilters
          )(swriter, ec)
        }
      }.map(wrapped => new FindAndModifyResult(wrapped))
    }

}
