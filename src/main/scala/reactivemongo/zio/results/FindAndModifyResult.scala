/*
 * Wraps a BSON collection's find-and-modify result and its last error in this module's own types.
 * Each member forwards straight to the wrapped collection value, except lastError, which also
 * wraps the error it gets.
 */
package reactivemongo.zio.results

import reactivemongo.api.bson.{ BSONDocument, BSONValue }
import reactivemongo.api.bson.collection.{ BSONCollection, BSONSerializationPack }

final case class FindAndModifyResult(
    wrapped: BSONCollection#FindAndModifyResult
) extends AnyVal {
  @inline def lastError: Option[FindAndUpdateLastError] =
    // Wrapping here keeps callers off the collection's path-dependent error type.
    wrapped.lastError.map(FindAndUpdateLastError(_))

  @inline def value: Option[BSONDocument] = wrapped.value

  def result[T](implicit reader: BSONSerializationPack.Reader[T]): Option[T] =
    wrapped.result[T]
}

case class FindAndUpdateLastError(
    error: BSONCollection#FindAndUpdateLastError
) {
  @inline def updatedExisting: Boolean = error.updatedExisting
  @inline def upserted: Option[BSONValue] = error.upserted
  @inline def n: Int = error.n
  @inline def err: Option[String] = error.err
}
