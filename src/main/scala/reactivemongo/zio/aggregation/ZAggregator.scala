package reactivemongo.zio.aggregation

import reactivemongo.api.{ Accessors, Cursor }
import reactivemongo.api.bson.{ BSONDocument, BSONString, BSONValue }
import reactivemongo.api.bson.collection.BSONSerializationPack
import reactivemongo.api.commands.{ CommandCodecs, ResolvedCollectionCommand }
import reactivemongo.core.protocol.MongoWireVersion

/** Runs the aggregation that its context describes, on the context's collection. */
final class ZAggregator[T](context: ZAggregatorContext[T]) {
  import context.collection

  def cursor: Cursor.WithOps[T] = {
    val cmd = new ZAggregate[T](
      pipeline = context.pipeline,
      explain = context.explain,
      allowDiskUse = context.allowDiskUse,
      batchSize = context.batchSize.getOrElse(Accessors.defaultBatchSize),
      wireVersion = Accessors.connectionState(collection.db).metadata.maxWireVersion,
      bypassDocumentValidation = context.bypassDocumentValidation,
      readConcern = context.readConcern,
      writeConcern = context.writeConcern,
      hint = context.hint,
      comment = context.comment,
      collation = context.collation
    )

    collection.runner.cursor[T, ZAggregate[T]](
      collection,
      cmd,
      context.cursorOptions,
      context.readPreference,
      context.maxTime.map(_.toMillis)
    )(writer, context.reader)
  }

  private def writer: BSONSerializationPack.Writer[ResolvedCollectionCommand[ZAggregate[T]]] = {
    val builder = BSONSerializationPack.newBuilder

    BSONSerializationPack.writer[ResolvedCollectionCommand[ZAggregate[T]]] { resolved =>
      val cmd = resolved.command
      // Read when the command is written, as the session's transaction state may have moved on
      val writeReadConcern = CommandCodecs.writeSessionReadConcern(builder)(collection.db.session)
      // As the server takes a write concern only for an aggregation that writes its output
      val writes = cmd.wireVersion >= MongoWireVersion.V36 &&
        cmd.pipeline.lastOption.exists(_.isInstanceOf[ZAggregationFramework.Out])

      BSONDocument(
        "aggregate" -> resolved.collection,
        "pipeline" -> cmd.pipeline.map(_.makePipe),
        "explain" -> cmd.explain,
        "allowDiskUse" -> cmd.allowDiskUse,
        "cursor" -> BSONDocument("batchSize" -> cmd.batchSize),
        "bypassDocumentValidation" -> cmd.bypassDocumentValidation,
        "comment" -> cmd.comment,
        "hint" -> cmd.hint.map(_.nameOrSpec.fold[BSONValue](identity, BSONString(_))),
        "collation" -> cmd.collation.map(Accessors.serializeWith(builder)),
        "writeConcern" -> Option.when(writes)(CommandCodecs.writeWriteConcern(builder)(cmd.writeConcern))
      ) ++ BSONDocument(writeReadConcern(cmd.readConcern): _*)
    }
  }
}
