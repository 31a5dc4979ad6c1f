package reactivemongo.zio

import zio.{ Task, Trace, ZIO }

import reactivemongo.api.commands.WriteResult
import reactivemongo.api.indexes.{ CollectionIndexesManager, Index }

/**
 * The indexes manager for a given collection.
 */
class ZIndexesManager private (
    private[this] val coll: ZIndexesManager.Aux) {

  /** Returns a non-streamed list of the indexes for this collection. */
  def list()(implicit trace: Trace): Task[List[ZIndexesManager.IndexAux]] =
    // The future is built only when the effect runs, so each run sends a new command, and a failed
    // future fails the Task.
    ZIO.fromFuture { implicit ec => coll.list() }

  /**
   * Returns `true` if the index is created,
   * `false` if it already exists with the same properties.
   */
  def ensure(index: ZIndexesManager.IndexAux)(implicit trace: Trace): Task[Boolean] = ZIO.fromFuture { implicit ec => coll.ensure(index) }

  /** Creates the given index. */
  def create(index: ZIndexesManager.IndexAux)(implicit trace: Trace): Task[WriteResult] = ZIO.fromFuture { implicit ec => coll.create(index) }

  /**
   * Deletes the index with the given name.
   *
   * @return the number of indexes that have been dropped (0 or 1)
   */
  def drop(indexName: String)(implicit trace: Trace): Task[Int] =
    ZIO.fromFuture { implicit ec => coll.drop(indexName) }

  /**
   * Deletes all the indexes, except the `_id` one.
   *
   * @return the number of indexes (beside the `_id` one) that have been dropped
   */
  def dropAll()(implicit trace: Trace): Task[Int] =
    ZIO.fromFuture { implicit ec => coll.dropAll() }

}

object ZIndexesManager {

  /**
   * Makes an indexes manager for the collection from the environment,
   * using the current executor.
   */
  def make(implicit trace: Trace): ZIO[BZONCollection, Nothing, ZIndexesManager] = ZIO.serviceWithZIO[BZONCollection] { coll =>
    // The manager keeps the executor current when make runs, as an ExecutionContext, and its
    // futures use that context on every later call.
    ZIO.executor.map { ex =>
      new ZIndexesManager(coll.indexesManager(ex.asExecutionContext))
    }
  }

  /**
   * These refinements fix Pack to ZPack, so only indexes and managers built for that pack fit
   * here.
   */
  private[zio] type IndexAux = Index { type Pack = ZPack }
  private[zio] type Aux = CollectionIndexesManager { type Pack = ZPack }
}
