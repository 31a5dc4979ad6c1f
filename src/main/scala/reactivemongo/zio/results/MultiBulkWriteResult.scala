package reactivemongo.zio.results

import reactivemongo.api.bson.collection.BSONCollection
import reactivemongo.api.commands.{ WriteError, WriteConcernError }

/** Value wrapper around the result of a bulk write on a BSON collection. */
final case class MultiBulkWriteResult(
    result: BSONCollection#MultiBulkWriteResult)
    extends AnyVal {
  @inline def ok: Boolean = result.ok

  @inline def n: Int = result.n

  @inline def nModified: Int = result.nModified

  /**
   * Builds a new Seq on every call, wrapping each element; keep the result rather than calling
   * this repeatedly.
   */
  @inline def upserted: Seq[Upserted] = result.upserted.map(Upserted(_))

  @inline def writeErrors: Seq[WriteError] = result.writeErrors

  @inline def writeConcernError: Option[WriteConcernError] =
    result.writeConcernError

  @inline def code: Option[Int] = result.code

  @inline def errmsg: Option[String] = result.errmsg

  @inline def totalN: Int = result.totalN
}

/** Value wrapper around an upserted document of a bulk write. */
final case class Upserted(upserted: BSONCollection#Upserted) extends AnyVal {
  /**
   * No declared return type, so this and _id take whatever types BSONCollection#Upserted defines.
   */
  def index = upserted.index

  def _id = upserted._id
}
