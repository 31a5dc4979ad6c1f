/*
 * Names a collection and resolves it into a typed collection through the Mongo service taken from
 * the environment.
 */
package reactivemongo.zio

import reactivemongo.api.{ Collection, CollectionProducer }

import zio.{ Trace, ZIO }

case class CollectionName(name: String) {
  def toCollection[C <: Collection: CollectionProducer](implicit trace: Trace): ZIO[Mongo, Throwable, C] =
    ZIO.serviceWithZIO[Mongo](_.getCollection[C](name))
}
