package reactivemongo.zio

/** Modifiers of the [[Mongo]] operations. */
trait Modifiers
