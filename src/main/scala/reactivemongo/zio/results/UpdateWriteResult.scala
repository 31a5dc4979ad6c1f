/*
 * Wraps the collection's update write result without extra allocation, forwarding its counts and
 * error details and wrapping each upserted entry as Upserted.
 */
package reactivemongo.zio.results

import reactivemongo.api.commands.{
  WriteError,
  WriteConcernError
}

final case class UpdateWriteResult(
  result: reactivemongo.api.bson.collection.BSONCollection#UpdateWriteResult) extends AnyVal {
  /**
   * Success depends only on an absent error code.
   */
  def ok: Boolean = result.code.isEmpty
  def n: Int = result.n
  def nModified: Int = result.nModified
  /**
   * Wraps each upserted entry, keeping the original order.
   */
  def upserted: Seq[Upserted] = result.upserted.map(new Upserted(_))
  def writeErrors: Seq[WriteError] = result.writeErrors
  def writeConcernError: Option[WriteConcernError] = result.writeConcernError
  def code: Option[Int] = result.code
  def errmsg: Option[String] = result.errmsg
}
