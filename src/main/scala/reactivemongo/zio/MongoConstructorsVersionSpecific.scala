package reactivemongo.zio

import zio.{ Scope, Tag, Trace, ZIO, ZLayer }

private[zio] trait MongoConstructorsVersionSpecific {
  // The self-type gives these methods access to `make` and `fromConnectionStringScoped` without
  // inheriting them.
  self: MongoConstructors =>

  /**
   * A layer that will supply a Mongo with a database extracted from the environment.
   *
   * @param f a function that will extract the database name from the environment
   *
   * {{{
   * import zio._
   * import reactivemongo.zio._
   *
   * final case class AppConfig(dbName: String)
   *
   * ZLayer.make[Mongo](
   *   ZLayer.succeed(AppConfig(dbName = "myDatabase")),
   *   Mongo.layerEnvironment[AppConfig](_.dbName),
   *   MongoDriver.layer,
   *   Connection.fromConnectionString("mongodb://127.0.0.1:27017")
   * )
   * }}}
   */
  def layerEnvironment[C: Tag](
      f: C => String
    )(implicit
      trace: Trace
    ): ZLayer[Connection with C, Throwable, Mongo] =
    // The environment must hold both Connection and a C service; a missing C is a compile-time
    // error.
    ZLayer(makeEnvironment(f))

  /**
   * An effect that will supply a database that is extracted from a parsed
   * connection string, which is itself extracted from the environment.
   *
   * @param f a function that will extract the config from the environment
   *
   * {{{
   * import zio._
   * import reactivemongo.zio._
   *
   * final case class AppConfig(mongodbUri: String)
   *
   * val createDatabase: ZIO[Scope with AppConfig, Throwable, Mongo] =
   *   Mongo.fromEnvironmentConfigScoped[AppConfig](_.mongodbUri)
   * }}}
   */
  def fromEnvironmentConfigScoped[C](
      f: C => String
    )(implicit
      tagged: Tag[C],
      trace: Trace
    ): ZIO[Scope with C, Throwable, Mongo] =
    // `f` runs once per evaluation of this effect. The Scope stays in the environment because the
    // driver and connection are attached to it.
    ZIO.serviceWithZIO[C] { c => fromConnectionStringScoped(f(c)) }

  /**
   * A layer that will supply a database that is extracted from a parsed
   * connection string, which is itself extracted from the environment.
   *
   * @param f a function that will extract the config from the environment
   *
   * {{{
   * import zio._
   * import reactivemongo.zio._
   *
   * final case class AppConfig(mongodbUri: String)
   *
   * val makeMongo: ZLayer[AppConfig, Throwable, Mongo] =
   *   Mongo.fromEnvironmentConfig[AppConfig](_.mongodbUri)
   * }}}
   *
   * @see [[fromConnectionString]]
   */
  def fromEnvironmentConfig[C](
      f: C => String
    )(implicit
      tagged: Tag[C],
      trace: Trace
    ): ZLayer[C, Throwable, Mongo] =
    // `ZLayer.scoped` supplies the Scope. Driver and connection are released when the layer is
    // released, not when this effect completes.
    ZLayer.scoped[C](
      ZIO.service[C].flatMap(c => fromConnectionStringScoped(f(c)))
    )

  /**
   * Make Mongo by extracting the database name from the environment.
   * @param f the function extracting the database name from the config
   *
   * {{{
   * import zio._
   * import reactivemongo.zio._
   *
   * final case class AppConfig(dbName: String)
   *
   * val mongo = Mongo.makeEnvironment[AppConfig](_.dbName)
   * }}}
   */
  def makeEnvironment[C: Tag](
      f: C => String
    )(implicit
      trace: Trace
    ): ZIO[Connection with C, Throwable, Mongo] =
    // `f(c)` is passed by name into `make`, so `f` is re-applied on each `database` call.
    ZIO.serviceWithZIO[C] { c => make(f(c)) }
}
