package reactivemongo.zio

import zio.Config

/**
 * @param uri the MongoDB connection string
 * @param name the optional name of the connection pool
 */
final case class MongoConfig(uri: String, name: Option[String])

object MongoConfig {

  /**
   * Reads `uri` and the optional `name` under `mongodb`, so that ZIO's default provider reads
   * `MONGODB_URI` or the system property `mongodb.uri`.
   */
  val config: Config[MongoConfig] =
    (Config.string("uri") ++ Config.string("name").optional)
      .nested("mongodb")
      .map { case (uri, name) => MongoConfig(uri, name) }
}
