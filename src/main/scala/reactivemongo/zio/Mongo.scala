package reactivemongo.zio

import reactivemongo.api.bson.BSONObjectID
import reactivemongo.api.{
  Collection,
  CollectionProducer,
  DB,
  FailoverStrategy,
  ReadConcern,
  ReadPreference,
  WriteConcern
}
import reactivemongo.zio.transactions.{Session, Transactions}
import zio._
import zio.stream.{ZStream, ZStreamAspect}

/**
 * ZIO ReactiveMongo module definition.
 */
trait Mongo {
  /**
   * Every collection helper in this trait goes through this effect. Its failure becomes the
   * failure of the collection lookup.
   */
  def database(implicit trace: Trace): Task[DB]

  /**
   * Get collection with given name `name`.
   *
   * @param name the name of collection
   */
  def getCollection[C <: Collection: CollectionProducer](
      name: String
    )(implicit
      trace: Trace
    ): Task[C] = MongoOverrideContext.failoverStrategyWith { fs =>
    database.map { db =>
      // When no failover strategy is set in the override context, the collection gets the
      // database's default one.
      fs.fold(ifEmpty = db.collection[C](name))(db.collection[C](name, _))
    }
  }

  /**
   * Gets the collection with given name `name`.
   *
   * @param name the name of collection
   */
  def collection(
      name: String
    ): ZCollection = collection(new CollectionName(name))

  /**
   * Gets the collection whose name is specified by `collectionName`.
   *
   * @param collectionName the name of collection
   */
  def collection(
      collectionName: CollectionName
    ): ZCollection = new ZCollection(this, collectionName)

  /**
   * Utility to help create a ZIO effect from a BSONCollection.
   *
   * @param name the name of collection
   * @param query the ZIO effect that can use the BSONCollection
   */
  def collectionWithZIO[R, E, A](
      name: CollectionName
    )(query: => ZIO[BZONCollection with R, E, A]
    )(implicit
      trace: Trace
    ): ZIO[R, E, A] =
    // The collection supplies the `BZONCollection` that `query` needs, leaving only `R` for the
    // caller.
    collection(name).apply[R, E, A](query)

  /**
   * Utility to help create a ZIO effect from a BSONCollection.
   *
   * @param name the name of collection
   * @param query the ZIO effect that can use the BSONCollection
   */
  def collectionWithZIO[R, E, A](
      name: String
    )(query: => ZIO[BZONCollection with R, E, A]
    )(implicit
      trace: Trace
    ): ZIO[R, E, A] = collectionWithZIO[R, E, A](new CollectionName(name))(query)

  /**
   * Utility to help create a ZStream from a BSONCollection.
   *
   * @param name the name of collection
   * @param stream a stream based on the BSONCollection
   */
  def collectionWithStream[R, E, A](
      name: CollectionName
    )(stream: => ZStream[BZONCollection with R, E, A]
    )(implicit
      trace: Trace
    ): ZStream[R, E, A] = collection(name).apply[R, E, A](stream)

  /**
   * Utility to help create a ZStream from a BSONCollection.
   *
   * @param name the name of collection
   * @param stream a stream based on the BSONCollection
   */
  def collectionWithStream[R, E, A](
      name: String
    )(stream: => ZStream[BZONCollection with R, E, A]
    )(implicit
      trace: Trace
    ): ZStream[R, E, A] = collectionWithStream[R, E, A](new CollectionName(name))(stream)

  /**
   * Produces a new ObjectId value.
   *
   * @param fillOnlyTimestamp If true, only the timestamp bytes are randomized. The other bytes are set to 0.
   */
  def objectId(
      fillOnlyTimestamp: Boolean
    )(implicit
      trace: Trace
    ): UIO[BSONObjectID] = Mongo.objectId(fillOnlyTimestamp)

  /**
   * Produces a new ObjectId value.
   */
  def objectId(implicit trace: Trace): UIO[BSONObjectID] = objectId(false)

  /**
   * Opens a new session and run given `effect` with it.
   *
   * The session is accessible as environment within the `effect`.
   */
  final def session[R]: Mongo.SessionPartiallyApplied[R] =
    // The partial application fixes `R` here, so `E` and `A` can be inferred from the effect given
    // to `apply`. As an `AnyVal` it avoids an extra allocation.
    new Mongo.SessionPartiallyApplied(this)

  /**
   * Opens a managed session and run in a transaction the given `effect`.
   */
  final def transaction[R]: Mongo.TransactionPartiallyApplied[R] =
    new Mongo.TransactionPartiallyApplied(this)
}

object Mongo
    extends Transactions
    with Aggregations
    with Queries
    with Collections
    with Indexes
    with Meta
    with Modifiers
    with MongoConstructors
    with DistinctOps {

  private[zio] case class Proxy(mongo: Mongo, db: DB) extends Mongo {

    /**
     * This always returns the fixed `db`. It never goes through the wrapped `mongo` for a
     * database.
     */
    def database(implicit trace: Trace): Task[DB] = ZIO.succeed(db)

  }

  /**
   * Aspects are transformations concerning a Mongo effect,
   * that can be applied around execution (see `ZIOAspect`). They enable
   * to change the way the effect is performed.
   *
   * @define readPreferenceParam the read preference to be applied to this effect
   * @define readConcernParam the read concern to be applied to this effect
   * @define writeConcernParam the write concern to be applied to this effect
   * @define failoverStrategyParam the failover strategy to be applied to this effect
   */
  object aspects {

    /**
     * Aspect to change the read preference of a Mongo effect.
     *
     * $readPreferenceParam
     */
    def readPreference(
        preference: ReadPreference
      ): ZIOAspect[Nothing, Any, Nothing, Any, Nothing, Any] =
      MongoAspect.readPreference(preference)

    /**
     * Aspect to change the read concern of a Mongo effect.
     *
     * $readConcernParam
     */
    def readConcern(
        concern: ReadConcern
      ): ZIOAspect[Nothing, Any, Nothing, Any, Nothing, Any] =
      MongoAspect.readConcern(concern)

    /**
     * Aspect to change the write concern of a Mongo effect.
     *
     * $writeConcernParam
     */
    def writeConcern(
        concern: WriteConcern
      ): ZIOAspect[Nothing, Any, Nothing, Any, Nothing, Any] =
      MongoAspect.writeConcern(concern)

    /**
     * Aspect to change the failover strategy of a Mongo effect.
     *
     * $failoverStrategyParam
     */
    def failoverStrategy(
        strategy: => FailoverStrategy
      ): ZIOAspect[Nothing, Any, Nothing, Any, Nothing, Any] =
      // `strategy` is by-name and is passed on without being evaluated here.
      MongoAspect.failoverStrategy(strategy)

    /**
     * @see [[aspects.readPreference]]
     */
    def readPreference(
        preference: ReadPreference
      )(implicit
        dummy: DummyImplicit
      ): ZStreamAspect[Nothing, Any, Nothing, Any, Nothing, Any] =
      // The `DummyImplicit` list lets this stream overload sit beside the `ZIOAspect` one, whose
      // explicit parameters are the same. Overloads that differ only in result type are not
      // allowed.
      MongoStreamAspect.readPreference(preference)

    /**
     * @see [[aspects.readConcern]]
     */
    def readConcern(
        concern: ReadConcern
      )(implicit
        dummy: DummyImplicit
      ): ZStreamAspect[Nothing, Any, Nothing, Any, Nothing, Any] =
      MongoStreamAspect.readConcern(concern)

    /** @see [[aspects.writeConcern]] */
    def writeConcern(
        concern: WriteConcern
      )(implicit
        dummy: DummyImplicit
      ): ZStreamAspect[Nothing, Any, Nothing, Any, Nothing, Any] =
      MongoStreamAspect.writeConcern(concern)

    /** @see [[aspects.failoverStrategy]] */
    def failoverStrategy(
        strategy: => FailoverStrategy
      )(implicit
        dummy: DummyImplicit
      ): ZStreamAspect[Nothing, Any, Nothing, Any, Nothing, Any] =
      MongoStreamAspect.failoverStrategy(strategy)
  }

  /**
   * Gets a ReactiveMongo [[DB]] from the environment.
   *
   * {{{
   * import reactivemongo.zio._
   *
   * val dbFromEnv = for {
   *   db <- Mongo.database
   * } yield db
   * }}}
   */
  def database: ZIO[Mongo, Throwable, DB] = ZIO.serviceWithZIO[Mongo](_.database)

  /**
   * Produces a new ObjectId value.
   *
   * {{{
   * import reactivemongo.api.bson.BSONObjectID
   * import reactivemongo.zio._
   *
   * val createId: zio.UIO[BSONObjectID] = Mongo.objectId
   * }}}
   *
   * @param fillOnlyTimestamp `true` to generate the id from the current timestamp.
   */
  def objectId(
      fillOnlyTimestamp: Boolean
    )(implicit
      trace: Trace
    ): UIO[BSONObjectID] = ObjectIdFactory.generate(fillOnlyTimestamp)

  /**
   * Produces a new ObjectId value.
   */
  def objectId(implicit trace: Trace): UIO[BSONObjectID] = objectId(false)

  // ---

  final class SessionPartiallyApplied[R](
      private val mongo: Mongo
  ) extends AnyVal {

    def apply[E, A](
        effect: => ZIO[Session with R, E, A]
      )(implicit
        trace: Trace,
        tag: Tag[Session]
      ): ZIO[R, E, A] = ZIO.scoped[R] {
      // A failure to open the session becomes a defect, so it never shows up in the effect's typed
      // error `E`. The session lives in the scope from `ZIO.scoped` and is released when `effect`
      // completes, fails or is interrupted.
      Session.make.orDie
        .flatMap { ses =>
          // `effect` is by-name and runs only after the session exists. The session is added to
          // the caller's `R` rather than replacing it.
          effect.provideSomeEnvironment[R](_.add[Session](ses))
        }
        .provideSomeEnvironment[R with Scope](_.add[Mongo](mongo))
    }
  }

  final class TransactionPartiallyApplied[R](
      private val mongo: Mongo
  ) extends AnyVal {

    def apply[E, A](
        effect: => ZIO[Mongo with Session with R, E, A]
      )(implicit
        trace: Trace
      ): ZIO[R with Session, E, A] = {
      // Unlike `session`, this opens no session: one must already be in the environment, as the `R
      // with Session` result type requires. Only `Mongo` is filled in, from this instance.
      Session
        .makeTransaction[R, E, A](effect)
        .provideSomeEnvironment[R with Session](_.add[Mongo](mongo))
    }
  }
}
