package reactivemongo.zio

import zio.ZIO

import reactivemongo.api.ReadPreference

trait Meta {
  /**
   * Pings the database, checking if it is available.
   *
   * {{{
   * import reactivemongo.zio._
   *
   * val alive = Mongo.ping()
   * }}}
   *
   * @param readPreference the [[ReadPreference]]
   */
  def ping(
    readPreference: ReadPreference = ReadPreference.nearest
  )(implicit trace: zio.Trace): ZIO[Mongo, Throwable, Boolean] =
    Mongo.database.flatMap { db =>
      // Building the Future inside the thunk sends a fresh ping on each run; a failed Future
      // becomes the Throwable error.
      ZIO.fromFuture { implicit ec => db.ping(readPreference) }
    }

  /**
   * Reads value for [[reactivemongo.api.CollectionStats]] for the current
   * collection.
   *
   * @return an effect containing the value of `collStats`
   */
  def stats(implicit trace: zio.Trace) = {
    // Requires a BZONCollection in the environment rather than Mongo, as the inferred return type
    // shows.
    ZIO.serviceWithZIO[BZONCollection] { coll =>
      ZIO.fromFuture { implicit ec => coll.stats }
    }
  }

  /**
   * Reads value for [[reactivemongo.api.CollectionStats]] for the current
   * collection.
   *
   * @param scale the scale factor (for size values)
   * @return an effect containing the value of `collStats`
   */
  def stats(
    scale: Int
  )(implicit trace: zio.Trace) = {
    ZIO.serviceWithZIO[BZONCollection] { coll =>
      ZIO.fromFuture { implicit ec => coll.stats(scale) }
    }
  }
}
