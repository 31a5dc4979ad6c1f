package reactivemongo.zio

import zio.{ Config, ConfigProvider, ZIO, ZLayer }
import zio.test._
import zio.test.junit.JUnitRunnableSpec

class ConnectionSpec extends JUnitRunnableSpec {
  final case class AppConfig(uri: String, db: String)

  private val dbName = Mongo.database.map(_.name)

  private def withConfig(entries: (String, String)*) =
    ZIO.withConfigProvider[Any, Throwable, ConfigProvider, String](ConfigProvider.fromMap(entries.toMap)) _

  def spec = suite("Connection")(
    test("from a connection string, with the database named or the one of the URI") {
      for {
        uri <- StandIn.uri("fromuri")
        named <- dbName.provide(MongoDriver.layer, Connection.fromConnectionString(uri), Mongo.layer("named"))
        fromUri <- dbName.provide(MongoDriver.layer, Connection.fromConnectionString(uri), Mongo.layer)
        direct <- dbName.provide(Mongo.fromConnectionString(uri))
        alive <- Mongo.ping().provide(Mongo.fromConnectionString(uri))
      } yield assertTrue(named == "named", fromUri == "fromuri", direct == "fromuri", alive)
    },
    test("a URI without a database fails Mongo.make") {
      for {
        uri <- StandIn.uri("").map(_.stripSuffix("/"))
        exit <- dbName.provide(Mongo.fromConnectionString(uri)).exit
      } yield assertTrue(exit.causeOption.flatMap(_.failureOption).exists(_.isInstanceOf[IllegalArgumentException]))
    },
    test("from configuration") {
      for {
        uri <- StandIn.uri("configured")
        base <- StandIn.uri("")
        default <- withConfig("mongodb.uri" -> uri)(dbName.provide(Mongo.fromConfig))
        layered <- withConfig("mongodb.uri" -> uri, "db" -> "other")(
          dbName.provide(MongoDriver.layer, Connection.fromConfig, Mongo.layerConfig(Config.string("db"))(identity))
        )
        custom <- withConfig("db" -> "custom")(
          dbName.provide(
            MongoDriver.layer,
            Connection.fromConfig(Config.string("db"))(db => MongoConfig(base + db, Some("pool"))),
            Mongo.layer
          )
        )
      } yield assertTrue(default == "configured", layered == "other", custom == "custom")
    },
    test("a configuration without uri fails before any connection") {
      for {
        exit <- withConfig()(dbName.provide(Mongo.fromConfig)).exit
      } yield assertTrue(exit.causeOption.flatMap(_.failureOption).exists(_.isInstanceOf[Config.Error]))
    },
    test("from a service in the environment") {
      for {
        uri <- StandIn.uri("env")
        app = ZLayer.succeed(AppConfig(uri, "chosen"))
        fromUri <- dbName.provide(app, Mongo.fromEnvironmentConfig[AppConfig](_.uri))
        chosen <- dbName.provide(
          app,
          MongoDriver.layer,
          Connection.fromEnvironmentConfig[AppConfig](_.uri),
          Mongo.layerEnvironment[AppConfig](_.db)
        )
      } yield assertTrue(fromUri == "env", chosen == "chosen")
    }
  ).provideShared(StandIn.server)
}
