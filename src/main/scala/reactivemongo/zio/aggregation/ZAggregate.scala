/*
 * Defines an immutable aggregate command, typed by its result T, that carries a MongoDB
 * aggregation pipeline and its run options and is bound to the BSON serialization pack.
 */
package reactivemongo.zio.aggregation

import reactivemongo.api.{
  BSONHint,
  Collation,
  ReadConcern,
  WriteConcern
}
import reactivemongo.api.bson.collection.BSONSerializationPack
import reactivemongo.api.commands.{
  CollectionCommand,
  CommandKind,
  CommandWithPack,
  CommandWithResult
}
import reactivemongo.core.protocol.MongoWireVersion

/**
 * Only explain has a default, and it comes second, so a caller who leaves it out must name every
 * later argument; batchSize is a plain Int here, not an Option.
 */
private[reactivemongo] final class ZAggregate[T](
    val pipeline: Seq[PipelineOperator],
    val explain: Boolean = false,
    val allowDiskUse: Boolean,
    val batchSize: Int,
    val wireVersion: MongoWireVersion,
    val bypassDocumentValidation: Boolean,
    val readConcern: ReadConcern,
    val writeConcern: WriteConcern,
    val hint: Option[BSONHint],
    val comment: Option[String],
    val collation: Option[Collation])
    extends CollectionCommand
    with CommandWithPack[BSONSerializationPack.type]
    with CommandWithResult[T] {
  /**
   * Marks the command as an aggregation for the shared command machinery.
   */
  val commandKind = CommandKind.Aggregate
}
