/*
 * Gives the ZIO integration short type aliases for the async driver, the BSON pack and BSON
 * collections.
 */
package reactivemongo

import reactivemongo.api.bson.collection.BSONSerializationPack
import reactivemongo.zio._

package object zio extends MongoSyntax {
  type MongoDriver = reactivemongo.api.AsyncDriver

  type ZPack = BSONSerializationPack.type

  type BZONCollection = reactivemongo.api.collections.GenericCollection[
    ZPack
  ]
}
