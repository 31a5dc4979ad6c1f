package reactivemongo.zio

import java.util.concurrent.atomic.AtomicBoolean

import scala.util.{ Failure, Success }

import zio.{ Trace, ZIO }
import zio.stream.ZStream

import reactivemongo.api.{ Cursor, CursorOps, WrappedCursor, WrappedCursorOps }

/** A cursor whose documents can be read as a ZIO stream. */
trait ZCursor[T] extends Cursor[T] {

  /**
   * Streams the documents of this cursor.
   *
   * @param maxDocs the maximum number of documents to be emitted
   * @param err the error handler, given the last document emitted (None before the first)
   */
  def documentStream(
      maxDocs: Int = Int.MaxValue,
      err: ZCursor.ZErrorHandler[Option[T]] = ZCursor.FailOnError[Option[T]]()
    )(implicit trace: Trace
    ): ZStream[Any, Throwable, T]
}

object ZCursor {
  type WithOps[T] = ZCursor[T] with CursorOps[T]

  /** The state it returns decides whether the stream goes on, ends or fails. */
  type ZErrorHandler[A] = Cursor.ErrorHandler[A]

  @SuppressWarnings(Array("MethodNames"))
  def FailOnError[A](): ZErrorHandler[A] = Cursor.FailOnError[A]()
}

final class ZCursorImpl[T](protected val wrappee: Cursor.WithOps[T])
    extends WrappedCursor[T]
    with WrappedCursorOps[T]
    with ZCursor[T] {
  protected def opsWrappee: CursorOps[T] = wrappee

  def documentStream(
      maxDocs: Int,
      err: ZCursor.ZErrorHandler[Option[T]]
    )(implicit trace: Trace
    ): ZStream[Any, Throwable, T] =
    // The emits wait for room in the stream's buffer, so the fold runs on the blocking executor.
    ZStream.unwrap(ZIO.blockingExecutor.map { executor =>
      implicit val ec = executor.asExecutionContext

      ZStream.asyncInterrupt[Any, Throwable, T] { emit =>
        val stopped = new AtomicBoolean(false)

        wrappee
          .foldWhile(Option.empty[T], maxDocs)(
            { (last, doc) =>
              // Once the stream is no longer read, the fold ends and the cursor is released.
              if (stopped.get) Cursor.Done(last)
              else {
                emit.single(doc)
                Cursor.Cont(Some(doc))
              }
            },
            err
          )
          .onComplete {
            case Success(_)     => emit.end
            case Failure(cause) => emit.fail(cause)
          }

        Left(ZIO.succeed(stopped.set(true)))
      }.take(maxDocs.toLong) // as the driver's fold may go past `maxDocs` within a batch
    })
}
