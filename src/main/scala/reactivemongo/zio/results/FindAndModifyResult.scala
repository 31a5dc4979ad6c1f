package reactivemongo.zio.results

import reactivemongo.api.CollectionMetaCommands
import reactivemongo.api.bson.{ BSONDocument, BSONValue }
import reactivemongo.api.bson.collection.{ BSONSerializationPack, Pack }
import reactivemongo.api.collections.GenericCollection

/**
 * Value class over the driver result; the type projection accepts a result from any BSON
 * collection instance.
 */
final case class FindAndModifyResult(
    wrapped: (GenericCollection[Pack] with CollectionMetaCommands)#FindAndModifyResult
) extends AnyVal {
  @inline def lastError: Option[FindAndUpdateLastError] =
    wrapped.lastError.map(FindAndUpdateLastError(_))

  @inline def value: Option[BSONDocument] = wrapped.value

  /**
   * Decodes the returned document with the implicit reader.
   */
  def result[T](implicit reader: BSONSerializationPack.Reader[T]): Option[T] =
    wrapped.result[T]
}

case class FindAndUpdateLastError(
    error: (GenericCollection[Pack] with CollectionMetaCommands)#FindAndUpdateLastError
) {
  @inline def updatedExisting: Boolean = error.updatedExisting
  @inline def upserted: Option[BSONValue] = error.upserted
  @inline def n: Int = error.n
  @inline def err: Option[String] = error.err
}
