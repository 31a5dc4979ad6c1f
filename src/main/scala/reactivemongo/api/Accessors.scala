/*
 * Exposes package-private driver values and constructors to ZIO code: concerns and options are
 * read from the connection, while collations, delete elements and change-stream stages are built
 * here.
 */
package reactivemongo.api

import reactivemongo.api.bson.BSONDocument
import reactivemongo.api.bson.collection.{ BSONCollection, BSONSerializationPack }
import reactivemongo.api.collections.GenericCollection
import reactivemongo.zio.aggregation.ZAggregationFramework

/** Internal helper to access `private[reactivemongo]` members */
object Accessors {

  /**
   * Taken from connection options, so all collections sharing a connection report the same read
   * concern.
   */
  @inline def readConcern[C <: GenericCollection[_]](coll: C): ReadConcern = coll.db.connection.options.readConcern
  @inline def writeConcern[C <: GenericCollection[_]](coll: C): WriteConcern = coll.db.connection.options.writeConcern
  @inline def connectionState(db: DB): ConnectionState = db.connectionState
  @inline def connectionOptions(connection: MongoConnection): MongoConnectionOptions = connection.options
  @inline def defaultReadConcern: ReadConcern = ReadConcern.default
  @inline def defaultBatchSize: Int = Cursor.DefaultBatchSize

  /**
   * Always uses the BSON pack; the caller supplies only the builder.
   */
  def serializeWith(builder: SerializationPack.Builder[BSONSerializationPack.type])(collation: Collation): BSONSerializationPack.Document = Collation.serializeWith(BSONSerializationPack, collation)(builder)

  /**
   * The result's type depends on c, so it fits only that collection's delete builder.
   */
  def deleteElement(c: BSONCollection)(q: BSONDocument, limit: Int, collation: Option[Collation]): c.DeleteElement = new c.DeleteElement(q, limit, collation)

  @inline def changeStream(offset: Option[ZAggregationFramework.ChangeStream.Offset], fullDocumentStrategy: Option[ChangeStreams.FullDocumentStrategy]): ZAggregationFramework.ChangeStream = new ZAggregationFramework.ChangeStream(offset, fullDocumentStrategy)

}
