package reactivemongo.zio.transactions

import reactivemongo.zio.Mongo
import zio.{ Tag, Trace, ZIO }

/** Provides methods for handling MongoDb transactions with ZIO. */
trait Transactions {

  /** Runs an effect with a [[Session]] obtained from the `Mongo` service. */
  def session[R] = new Transactions.SessionPartiallyAppliedMongo[R]()

  /** Equivalent to `Mongo.transaction` on the `Mongo` service. */
  def transaction[R] = new Transactions.TransactionPartiallyAppliedMongo[R]()
}

object Transactions {
  /**
   * Lets callers fix R explicitly while E and A are inferred. The dummy field makes it a valid
   * value class.
   */
  final class SessionPartiallyAppliedMongo[R](
      private val dummy: Boolean = true
    ) extends AnyVal {
    def apply[E, A](
        effect: => ZIO[Session with R, E, A]
      )(implicit trace: Trace,
        tag: Tag[Session]
      ): ZIO[R with Mongo, E, A] =
      ZIO.serviceWithZIO[Mongo](_.session[R](effect))
  }

  final class TransactionPartiallyAppliedMongo[R](
      private val dummy: Boolean = true
    ) extends AnyVal {
    def apply[E, A](
        effect: => ZIO[Mongo with Session with R, E, A]
      )(implicit trace: Trace
      ): ZIO[R with Session with Mongo, E, A] =
      ZIO.serviceWithZIO[Mongo](_.transaction[R](effect))
  }
}
