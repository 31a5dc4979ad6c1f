/*
 * Runs ZIO effects and streams that need a BZONCollection by looking up the named collection from
 * `mongo` and providing it as a layer, leaving `R` to the caller.
 */
package reactivemongo.zio

import reactivemongo.api.bson.collection.BSONCollectionProducer

import zio.{ Trace, ZIO, ZLayer }
import zio.stream.ZStream

case class ZCollection(
    mongo: Mongo,
    collection: CollectionName
) {

  def apply[R, E, A](query: => ZIO[BZONCollection & R, E, A])(
      implicit trace: Trace
  ): ZIO[R, E, A] =
    // `orDie` makes lookup failures defects, so the error type stays `E`.
    query.provideSomeLayer[R](
      ZLayer(mongo.getCollection[BZONCollection](collection.name).orDie)
    )

  def apply[R, E, A](stream: => ZStream[BZONCollection & R, E, A])(
      implicit trace: Trace
  ): ZStream[R, E, A] =
    stream.provideSomeLayer[R](
      ZLayer(mongo.getCollection[BZONCollection](collection.name).orDie)
    )
}
