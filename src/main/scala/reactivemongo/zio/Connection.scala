/*
 * Opens a MongoDB connection from a connection string. The string is parsed, the driver from the
 * environment connects with it, and the connection is closed when the enclosing Scope ends. Each
 * scoped variant returns an effect that needs a Scope, and each layer variant wraps the matching
 * scoped one in ZLayer.scoped, so the connection lives as long as the layer. The string can be
 * given directly, read from a service C, or read through ZIO Config into MongoConfig, and every
 * variant ends in the same parsing and connecting path.
 */
package reactivemongo.zio

import java.util.concurrent.TimeUnit
import scala.concurrent.duration.FiniteDuration
import reactivemongo.api.{ AsyncDriver, DB, MongoConnection }
import zio.{ durationInt, Config, Scope, Tag, Trace, ZIO, ZLayer }
trait Connection {
  def uri: MongoConnection.ParsedURI

  def database(name: String)(implicit trace: Trace): ZIO[Any, Throwable, DB]
}

object Connection {

  /**
   * Because uri is by-name, it is evaluated only when the parsing future runs, not when this
   * method is called.
   */
  def fromConnectionStringScoped(
      uri: => String,
      poolName: Option[String] = None
    )(implicit trace: Trace
    ): ZIO[Scope with MongoDriver, Throwable, Connection] = {
    ZIO.service[AsyncDriver].flatMap { driver =>
      (ZIO.blocking {
        ZIO
          .fromFuture { implicit ec =>
            MongoConnection.fromString(uri)
          }
      } <* ZIO.yieldNow)
        .flatMap { parsedURI =>
          ZIO
            .fromFuture { implicit ec =>
              driver.connect(parsedURI, poolName)
            }
            // Closes the connection when the scope ends, dying if closing fails or times out
            .withFinalizer { c =>
              ZIO
                .fromFuture { implicit ec =>
                  // The driver gets 10 seconds to close, and the outer 12-second timeout leaves a
                  // 2-second margin above that.
                  c.close()(FiniteDuration(10, TimeUnit.SECONDS))
                }
                .timeout(12.seconds)
                .orDie
            }
            .map { conn =>
              new Connection {
                override def uri = parsedURI
                override def database(name: String)(implicit trace: Trace) =
                  // If the override context holds a failover strategy, it is passed to
                  // conn.database; with none, the driver's default is used.
                  MongoOverrideContext.failoverStrategyWith { fs =>
                    ZIO.fromFuture { implicit ec =>
                      fs.fold(conn.database(name))(conn.database(name, _))
                    }
                  }
              }
            }
        }
    }
  }

  def fromConnectionString(
      uri: => String,
      name: Option[String] = None
    )(implicit trace: Trace
    ): ZLayer[MongoDriver, Throwable, Connection] = {
    ZLayer.scoped {
      // Here name is the pool name handed to driver.connect.
      fromConnectionStringScoped(uri, name)
    }
  }

  def fromEnvironmentConfigScoped[C](
      f: C => String,
      name: Option[String] = None
    )(implicit tagged: Tag[C],
      trace: Trace
    ): ZIO[Scope with MongoDriver with C, Throwable, Connection] =
    ZIO.serviceWithZIO[C] { c =>
      fromConnectionStringScoped(f(c), name)
    }

  def fromEnvironmentConfig[C](
      f: C => String,
      name: Option[String] = None
    )(implicit tagged: Tag[C],
      trace: Trace
    ): ZLayer[MongoDriver with C, Throwable, Connection] =
    ZLayer.scoped[MongoDriver with C] {
      // The C service is read inside the scoped layer, so f is applied each time the layer is
      // built.
      ZIO.service[C].flatMap { c => fromConnectionStringScoped(f(c), name) }
    }

  def fromConfigScoped(
      implicit trace: Trace
    ): ZIO[Scope with MongoDriver, Throwable, Connection] = {
    // Loads MongoConfig through the current config provider; its uri becomes the connection string
    // and its name the pool name.
    ZIO.config[MongoConfig](MongoConfig.config).flatMap { c =>
      fromConnectionStringScoped(c.uri, c.name)
    }
  }

  def fromConfigScoped[C](
      config: Config[C]
    )(f: C => MongoConfig
    )(implicit trace: Trace
    ): ZIO[Scope with MongoDriver, Throwable, Connection] = {
    // f maps the caller's loaded config onto the MongoConfig whose uri and name drive the
    // connection.
    ZIO.config[C](config).flatMap { c =>
      val mongoConfig = f(c)
      fromConnectionStringScoped(mongoConfig.uri, mongoConfig.name)
    }
  }

  def fromConfig(
      implicit trace: Trace
    ): ZLayer[MongoDriver, Throwable, Connection] = {
    ZLayer.scoped {
      fromConfigScoped
    }
  }

  def fromConfig[C](
      config: Config[C]
    )(f: C => MongoConfig
    )(implicit trace: Trace
    ): ZLayer[MongoDriver, Throwable, Connection] = {
    ZLayer.scoped {
      fromConfigScoped(config)(f)
    }
  }
}
