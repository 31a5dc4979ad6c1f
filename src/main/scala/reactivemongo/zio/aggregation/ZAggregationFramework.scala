/*
 * Binds the generic aggregation framework and its pack support to the BSON serialization pack as
 * one shared singleton.
 */
package reactivemongo.zio.aggregation

import reactivemongo.api.PackSupport
import reactivemongo.api.bson.collection.BSONSerializationPack
import reactivemongo.api.commands.AggregationFramework

object ZAggregationFramework
    extends AggregationFramework[BSONSerializationPack.type]
    with PackSupport[BSONSerializationPack.type] {
  override val pack: BSONSerializationPack.type = BSONSerializationPack
}
