package reactivemongo.api

import reactivemongo.api.bson.BSONDocument
import reactivemongo.api.bson.collection.BSONSerializationPack
import reactivemongo.api.collections.GenericCollection

/**
 * @param nameOrSpec either the index name, or the index key specification
 */
final case class BSONHint(nameOrSpec: Either[BSONDocument, String]) {
  /**
   * Left is a key specification and Right an index name; the resulting hint belongs to `coll`
   * only.
   */
  def toHint[C <: GenericCollection[BSONSerializationPack.type] & CollectionMetaCommands](coll: C): coll.Hint = nameOrSpec.fold(coll.hint(_), coll.hint(_))
}
