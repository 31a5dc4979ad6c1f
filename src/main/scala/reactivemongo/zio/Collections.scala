/*
 * Provides ZIO and ZStream helpers that take a Mongo service from the environment and reach
 * MongoDB collections through it. Lookup helpers hand the work straight to Mongo or its database.
 * The collectionWith helpers run an effect or stream that needs a BZONCollection and return one
 * that needs only Mongo plus the caller's own R. The create, createCapped and drop effects read
 * the BZONCollection from the environment, so they are run inside those helpers.
 */
package reactivemongo.zio

import zio.{ Trace, ZIO }
import zio.stream.ZStream

import reactivemongo.api.{ Collection, CollectionProducer }

trait Collections {
  def getCollection[C <: Collection: CollectionProducer](name: String)(implicit trace: Trace): ZIO[Mongo, Throwable, C] =
    ZIO.serviceWithZIO[Mongo](_.getCollection[C](name))

  def collection(collectionName: CollectionName)(implicit trace: Trace): ZIO[Mongo, Nothing, ZCollection] =
    ZIO.serviceWith[Mongo](_.collection(collectionName))

  def collectionNames(implicit trace: Trace): ZIO[Mongo, Throwable, List[String]] =
    // The driver's Future is lifted with the execution context ZIO supplies, and a failed Future
    // becomes a Throwable failure.
    Mongo.database.flatMap { db => ZIO.fromFuture { implicit ec => db.collectionNames } }

  def collectionWithZIO[R, E, A](
      name: CollectionName
    )(query: => ZIO[BZONCollection with R, E, A]
    )(implicit trace: Trace
    ): ZIO[Mongo with R, E, A] =
    // The by-name query is passed on without being evaluated here, and the BZONCollection
    // requirement is removed from the result's environment.
    ZIO.serviceWithZIO[Mongo](_.collection(name).apply[R, E, A](query))

  def collectionWithZIO[R, E, A](
      name: String
    )(query: => ZIO[BZONCollection with R, E, A]
    )(implicit trace: Trace
    ): ZIO[Mongo with R, E, A] =
    // This overload only wraps the plain string in CollectionName.
    collectionWithZIO[R, E, A](CollectionName(name))(query)

  def collectionWithStream[R, E, A](
      name: CollectionName
    )(stream: => ZStream[BZONCollection with R, E, A]
    )(implicit trace: Trace
    ): ZStream[Mongo with R, E, A] = ZStream.serviceWithStream[Mongo](_.collection(name).apply[R, E, A](stream))

  def collectionWithStream[R, E, A](
      name: String
    )(stream: => ZStream[BZONCollection with R, E, A]
    )(implicit trace: Trace
    ): ZStream[Mongo with R, E, A] = collectionWithStream[R, E, A](CollectionName(name))(stream)

  def create(
      failsIfExists: Boolean = false
    )(implicit trace: Trace
    ): ZIO[BZONCollection, Throwable, Unit] =
    ZIO.serviceWithZIO[BZONCollection] { coll =>
      // With the default false, failsIfExists is false whenever the caller leaves it out.
      ZIO.fromFuture { implicit ec => coll.create(failsIfExists) }
    }

  def createCapped(
      size: Long,
      maxDocuments: Option[Int]
    ): ZIO[BZONCollection, Throwable, Unit] =
    ZIO.serviceWithZIO[BZONCollection] { coll =>
      ZIO.fromFuture { implicit ec => coll.createCapped(size, maxDocuments) }
    }

  def drop()(implicit trace: Trace): ZIO[BZONCollection, Throwable, Unit] =
    ZIO.serviceWithZIO[BZONCollection] { coll =>
      ZIO.fromFuture { implicit ec => coll.drop() }
    }
}
