/*
 * Supplies an implicit CursorProducer so that ReactiveMongo cursors are produced as
 * ZCursor.WithOps, each one wrapped in a ZCursorImpl.
 */
package reactivemongo.zio

import reactivemongo.api.Cursor
import reactivemongo.api.CursorProducer

package object streams {

  @SuppressWarnings(Array("org.wartremover.warts.Any"))
  implicit def cursorProducer[T](
      implicit trace: zio.Trace
    ): CursorProducer[T] { type ProducedCursor = ZCursor.WithOps[T] } =
    new CursorProducer[T] {
      // Fixing the produced type in the refinement lets callers use the ZIO cursor's operations
      // without casting.
      type ProducedCursor = ZCursor.WithOps[T]

      def produce(c: Cursor.WithOps[T]) = new ZCursorImpl[T](c)
    }
}
