// The library's example: set MONGODB_URI (with a database) and run it, as the README says.
import zio.{ Console, NonEmptyChunk, ZIOAppDefault }

import reactivemongo.api.bson._
import reactivemongo.zio._
import reactivemongo.zio.aggregation.ZAggregationFramework.{ Group, SumField }

object Example extends ZIOAppDefault {
  private val people = "people"

  private val program = for {
    inserted <- Mongo.insert.many(Seq(
      document("name" -> "Ada", "age" -> 36),
      document("name" -> "Alan", "age" -> 41),
      document("name" -> "Grace", "age" -> 85)
    )).collection(people)
    _ <- Console.printLine(s"inserted: ${inserted.n}")
    found <- Mongo.find(document("name" -> "Alan")).one[BSONDocument].collection(people)
    _ <- Console.printLine(s"found: ${found.map(BSONDocument.pretty)}")
    names <- Mongo.findAll.stream[BSONDocument]().map(_.string("name")).collection(people).runCollect
    _ <- Console.printLine(s"streamed: ${names.flatten.mkString(", ")}")
    over40 <- Mongo.count(document("age" -> document("$gt" -> 40))).collection(people)
    _ <- Console.printLine(s"counted over 40: $over40")
    updated <- Mongo.update.one(document("name" -> "Ada"), document("$inc" -> document("age" -> 1))).collection(people)
    _ <- Console.printLine(s"updated: ${updated.nModified}")
    total <- Mongo.aggregateWith[BSONDocument]()(NonEmptyChunk(Group(BSONNull)("total" -> SumField("age"))))
      .collection(people).runHead
    _ <- Console.printLine(s"aggregated: ${total.flatMap(_.int("total"))}")
  } yield ()

  def run = program.provide(Mongo.fromConfig)
}
