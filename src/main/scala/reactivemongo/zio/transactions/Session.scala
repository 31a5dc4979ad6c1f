package reactivemongo.zio.transactions

import reactivemongo.zio.{ Mongo, MongoOverrideContext }
import zio.{ Scope, Semaphore, Tag, ZIO }

/** The ZIO MongoDb session, which is consumed by `.transaction()` below. */
sealed trait Session {
  def transaction[R, E, A](
      effect: => ZIO[R with Mongo with Session, E, A]
    )(implicit tag: Tag[Mongo]
    ): ZIO[R, E, A]
}

object Session {
  /**
   * Handles nested transaction calls: it only supplies the given Mongo and itself as the Session to
   * the effect, without starting another transaction or taking the permit, so that calls nested
   * deeper join the outer transaction too.
   */
  private class Inner(mongo: Mongo) extends Session {

    override def transaction[R, E, A](
        effect: => ZIO[R with Mongo with Session, E, A]
      )(implicit tag: Tag[Mongo]
      ): ZIO[R, E, A] =
      effect
        .provideSomeEnvironment[R](
          _.add[Mongo](mongo).add[Session](this)
        )
  }

  /** Creates a new MongoDb transaction and provides a `Mongo` instance,
    * parameterized over the `Mongo` instance under the `Session`.
    */
  def makeTransaction[R, E, A](
      effect: => ZIO[R with Mongo with Session, E, A]
    )(implicit tag: Tag[Mongo]
    ): ZIO[R with Session, E, A] =
    ZIO.serviceWithZIO[Session](_.transaction[R, E, A](effect))

  def make: ZIO[Scope with Mongo, Throwable, Session] =
    for {
      // This semaphore ensures that only one transaction is started at a time.
      s <- Semaphore.make(1L)
      m <- ZIO.service[Mongo]
      db <- m.database.flatMap { outer =>
        ZIO
          .fromFuture { implicit ec =>
            outer.startSession()
          }
          .withFinalizerExit { (db, exit) =>
            // Runs when the enclosing Scope closes: a failed or interrupted use kills the session,
            // a successful one ends it. Errors from this cleanup become defects.
            exit
              .foldZIO(
                _ => ZIO.fromFuture(implicit ec => db.killSession()),
                _ => ZIO.fromFuture(implicit ec => db.endSession())
              )
              .orDie
          }
      }
    } yield {
      val proxy = Mongo.Proxy(m, db)

      new Session {
        override def transaction[R, E, A](
            effect: => ZIO[R with Mongo with Session, E, A]
          )(implicit tag: Tag[Mongo]
          ): ZIO[R, E, A] =
          ZIO.scoped[R] {
            MongoOverrideContext.writeConcernWith { wc =>
              // The permit covers only the transaction start. It is released before the effect
              // runs, while commit or abort waits for ZIO.scoped to close.
              s.withPermit(
                ZIO
                  .fromFuture { implicit ec =>
                    db.startTransaction(wc)
                  }
                  .withFinalizerExit { (tx, exit) =>
                    // Commits if the scoped block succeeds, and aborts on failure or interruption.
                    exit
                      .foldZIO(
                        _ => ZIO.fromFuture(implicit ec => tx.abortTransaction()),
                        _ => ZIO.fromFuture(implicit ec => tx.commitTransaction())
                      )
                      .orDie
                  }
                  .orDie
              ).flatMap { _ =>
                effect.provideSomeEnvironment[R] {
                  // Mongo calls inside the effect go through the proxy bound to this session. A
                  // nested transaction gets an Inner and so joins this one.
                  _.add[Mongo](proxy).add[Session](new Inner(proxy))
                }
              }
            }
          }
      }
    }
}
