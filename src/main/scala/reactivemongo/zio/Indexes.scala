package reactivemongo.zio

import zio.{ Trace, ZIO }

import reactivemongo.api.commands.WriteResult

/**
 * Index management (create, delete, ...)
 *
 */
trait Indexes {
  /**
   * Creates a manager for the indexes of that collection,
   * and allows to manage them (list, create, delete…).
   *
   * @param f the operation(s) to be performed with the index manager
   */
  def indexesManagerWith[R, E, A](
      f: ZIndexesManager => ZIO[R, E, A]
    )(implicit
      trace: Trace
    ): ZIO[R & BZONCollection, E, A] = ZIndexesManager.make.flatMap(f)

  /**
   * Returns the list of the indexes of this collection.
   */
  def listIndexes()(
      implicit
      trace: Trace
    ): ZIO[BZONCollection, Throwable, List[ZIndexesManager.IndexAux]] =
    // Each helper builds a new manager from the BZONCollection in the environment every time its
    // effect runs.
    indexesManagerWith(_.list())

  /** Ensures the given index exists, by creating it if needed. */
  def ensureIndex(
      index: ZIndexesManager.IndexAux
    )(implicit
      trace: Trace
    ): ZIO[BZONCollection, Throwable, Boolean] =
    indexesManagerWith(_.ensure(index))

  /** Creates the given index. */
  def createIndex(
      index: ZIndexesManager.IndexAux
    )(implicit
      trace: Trace
    ): ZIO[BZONCollection, Throwable, WriteResult] =
    indexesManagerWith(_.create(index))

  /** Deletes the index with the given name. */
  def dropIndex(
      indexName: String
    )(implicit
      trace: Trace
    ): ZIO[BZONCollection, Throwable, Int] =
    indexesManagerWith(_.drop(indexName))

  /** Deletes all the indexes on this collection. */
  def dropAllIndexes()(
      implicit
      trace: Trace
    ): ZIO[BZONCollection, Throwable, Int] =
    // To run several index operations on one manager, call indexesManagerWith directly rather than
    // chaining these helpers.
    indexesManagerWith(_.dropAll())
}
