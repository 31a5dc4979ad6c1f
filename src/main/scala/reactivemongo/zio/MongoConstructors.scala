package reactivemongo.zio

import reactivemongo.api.DB

import zio.{ Config, Scope, Trace, ZIO, ZLayer }

private[zio] trait MongoConstructors extends MongoConstructorsVersionSpecific {
  /**
   * Creates Mongo manually.
   *
   * {{{
   * import reactivemongo.zio._
   *
   * // Build an effect with an environment.
   * val withEnvironment: ZIO[Mongo, Throwable, DB] = for {
   *   db: DB <- Mongo.database // equivalent to Mongo.database("fooDB")
   *   // ...
   * }
   *
   * // Using the effect with an environment, provide Mongo manually.
   * Mongo.make("fooDB").flatMap { mongo =>
   *   withEnvironment.provideEnvironment(ZEnvironment(mongo))
   * }
   * }}}
   *
   */
  def make(
      databaseName: => String
    )(implicit
      trace: Trace
    ): ZIO[Connection, Throwable, Mongo] =
    // The name is not evaluated while Mongo is built. The by-name expression is captured and
    // re-evaluated on each `database` call, so a changing expression can give different databases.
    ZIO.serviceWith[Connection] { connection =>
      new Mongo {
        def database(implicit trace: Trace): ZIO[Any, Throwable, DB] =
          connection.database(databaseName)
      }
    }

  /**
   * Creates Mongo using the database name from the connection URI,
   * failing if the URI specifies no database.
   */
  def make(implicit trace: Trace): ZIO[Connection, Throwable, Mongo] =
    // A URI without a database fails here, while Mongo is being constructed, with
    // IllegalArgumentException, rather than on the first `database` call.
    ZIO.serviceWithZIO[Connection] { connection =>
      ZIO
        .getOrFailWith(
          new IllegalArgumentException("No database name specified")
        )(connection.uri.db)
        .flatMap { name => make(name) }
    }

  /**
   * A layer that manually supplies a Mongo
   *
   * @param dbName the name of the database that will be supplied
   *
   * {{{
   * import zio._
   * import reactivemongo.zio._
   *
   * MongoDriver.layer >>>
   *   Connection.fromConnectionString("mongodb://127.0.0.1:27017") >>>
   *   Mongo.layer(dbName = "fooDB")
   * }}}
   */
  def layer(
      dbName: => String
    )(implicit
      trace: Trace
    ): ZLayer[Connection, Throwable, Mongo] =
    // The layer builds Mongo once, but `dbName` stays by-name, so it is still evaluated per
    // `database` call.
    ZLayer(make(dbName))

  /**
   * A layer that will extract the database name from the connection string.
   *
   * {{{
   * import zio._
   * import reactivemongo.zio._
   *
   * MongoDriver.layer >>>
   *   Connection.fromConnectionString("mongodb://127.0.0.1:27017/fooDB") >>>
   *   Mongo.layer
   * }}}
   */
  def layer(implicit trace: Trace): ZLayer[Connection, Throwable, Mongo] =
    ZLayer(make)

  /**
   * Make Mongo using a nested config.
   *
   * @param config the nested config that contains the database name
   * @param f a function that will extract the database name from `config`
   *
   * {{{
   * import com.typesafe.config.ConfigFactory
   * import zio._
   * import reactivemongo.zio._
   *
   * final case class MyAppConfig(mongo: MongoConfig)
   *
   * val myAppConfigDescriptor: Config[MyAppConfig] =
   *   MongoConfig.nested[MyAppConfig]("mongo", c => MyAppConfig(mongo = c))
   *
   * val typesafeConfig = ConfigFactory.load()
   * val configProvider = ConfigProvider.fromTypesafeConfig(typesafeConfig)
   *
   * myAppConfigDescriptor.nested("parent").read(configProvider).flatMap { config =>
   *   Mongo.makeConfig(config.mongo)(_.database).flatMap { mongo =>
   *     // Do stuff with `Mongo`.
   *   }
   * }
   * }}}
   */
  def makeConfig[C](
      config: Config[C]
    )(f: C => String
    )(implicit
      trace: Trace
    ): ZIO[Connection, Throwable, Mongo] =
    // A config read error surfaces as the Throwable failure. Because `make` takes its name by
    // name, `f(c)` runs on every `database` call, not once here.
    ZIO.config(config).flatMap { c => make(f(c)) }

  /**
   * A layer that will supply Mongo using a nested config.
   *
   * {{{
   * import zio._
   * import reactivemongo.zio._
   *
   * final case class MyAppConfig(mongo: MongoConfig)
   * val myAppConfigDescriptor = MongoConfig.nested[MyAppConfig]("mongo", MyAppConfig(_))
   *
   * ZLayer.make[Mongo](
   *   // Custom configuration:
   *   ZLayer(ZIO.config(myAppConfigDescriptor.nested("parent"))),
   *   // Mongo's dependencies:
   *   MongoDriver.layer,
   *   Connection.fromConfig,
   *   Mongo.layerConfig(_.mongo)(_.database)
   * )
   * }}}
   *
   * @see [[MongoConfig.nested]]
   */
  def layerConfig[C](
      config: Config[C]
    )(f: C => String
    )(implicit
      trace: Trace
    ): ZLayer[Connection, Throwable, Mongo] =
    ZLayer(makeConfig(config)(f))

  /**
   * A scoped effect that will supply a database from a parsed URI.
   *
   * @param poolName the name of the property which connection pool \
   * the connections of this driver belong to
   *
   * {{{
   * import zio._
   * import reactivemongo.zio._
   *
   * val getDatabase: ZIO[Scope, Throwable, Mongo] =
   *   Mongo.fromConnectionStringScoped("mongodb://127.0.0.1:27017/foo")
   * }}}
   */
  def fromConnectionStringScoped(
      uri: String,
      poolName: Option[String] = None
    )(implicit
      trace: Trace
    ): ZIO[Scope, Throwable, Mongo] = {
    // `extendScope` moves the driver's and connection's finalizers to the caller's Scope. Without
    // it, `provideSome` would release both as soon as `make` completes, leaving the returned Mongo
    // on a closed driver.
    val driverLayer = MongoDriver.layer.extendScope
    val connLayer = Connection.fromConnectionString(uri, poolName).extendScope

    // This uses the no-argument `make`, so the URI must name a database or this effect fails.
    make.provideSome[Scope](driverLayer, connLayer)
  }

  /**
   * Same as [[fromConnectionStringScoped]], but provides a layer instead of an effect.
   */
  def fromConnectionString(
      uri: String
    )(implicit
      trace: Trace
    ): ZLayer[Any, Throwable, Mongo] =
    // `poolName` is left at None. The driver and connection are released when the layer's scope
    // closes.
    ZLayer.scoped(fromConnectionStringScoped(uri))

  /**
   * A scoped effect that will supply Mongo from the connection string
   * read from [[MongoConfig.config]].
   *
   * {{{
   * import zio._
   * import reactivemongo.zio._
   *
   * Mongo.fromConfigScoped
   * }}}
   *
   * @see MongoConfig
   */
  def fromConfigScoped(
      implicit trace: Trace
    ): ZIO[Scope, Throwable, Mongo] = {
    // Only `uri` from MongoConfig is used; the database name comes from that URI.
    ZIO.config(MongoConfig.config).flatMap { c =>
      fromConnectionStringScoped(c.uri)
    }
  }

  /**
   * Same as [[fromConfigScoped]], but provides a layer instead of an effect.
   */
  def fromConfig(
      implicit trace: Trace
    ): ZLayer[Any, Throwable, Mongo] =
    // The driver and connection live as long as the layer.
    ZLayer.scoped(fromConfigScoped)
}
