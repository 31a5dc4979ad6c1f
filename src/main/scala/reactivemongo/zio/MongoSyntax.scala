/*
 * Adds implicit conversions that give a ZIO effect or ZStream needing a BZONCollection a
 * collection method. That method names a collection and hands the effect or stream to Mongo, which
 * gives back one that needs Mongo instead. The wrapper classes extend AnyVal, so they are value
 * classes.
 */
package reactivemongo.zio

import zio.ZIO
import zio.stream.ZStream

trait MongoSyntax {
  import MongoSyntax._

  implicit def toMongoSyntax[R, E, A](
      query: ZIO[BZONCollection with R, E, A]
    ): CollectionZIOExtensions[R, E, A] =
    new CollectionZIOExtensions[R, E, A](query)

  implicit def toMongoStreamSyntax[R, E, A](
      stream: ZStream[BZONCollection with R, E, A]
    ): CollectionStreamExtensions[R, E, A] =
    new CollectionStreamExtensions[R, E, A](stream)
}

object MongoSyntax {

  final class CollectionZIOExtensions[R, E, A](
      val query: ZIO[BZONCollection with R, E, A])
      extends AnyVal {

    /**
     * Wraps the plain string in CollectionName and defers to the overload below, so both overloads
     * behave the same way.
     */
    def collection(name: String): ZIO[Mongo with R, E, A] =
      collection(CollectionName(name))

    def collection(name: CollectionName): ZIO[Mongo with R, E, A] =
      Mongo.collectionWithZIO[R, E, A](name)(query)
  }

  final class CollectionStreamExtensions[R, E, A](
      val stream: ZStream[BZONCollection with R, E, A])
      extends AnyVal {

    def collection(name: String): ZStream[Mongo with R, E, A] =
      collection(CollectionName(name))

    def collection(name: CollectionName): ZStream[Mongo with R, E, A] =
      Mongo.collectionWithStream[R, E, A](name)(stream)
  }
}
