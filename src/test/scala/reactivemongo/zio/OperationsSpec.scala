package reactivemongo.zio

import zio.{ Chunk, NonEmptyChunk, ZIO }
import zio.stream.{ ZChannel, ZStream }
import zio.test._
import zio.test.junit.JUnitRunnableSpec

import reactivemongo.api.{ BSONHint, Cursor }
import reactivemongo.api.bson._
import reactivemongo.api.bson.collection.BSONCollection
import reactivemongo.api.indexes.{ Index, IndexType }

import reactivemongo.zio.aggregation.ZAggregationFramework.{ AddFields, Ascending, Group, Sort, SumField }
import reactivemongo.zio.streams.cursorProducer

class OperationsSpec extends JUnitRunnableSpec {
  final case class I(i: Int)

  private def doc(i: Int) = document("i" -> i, "k" -> (if (i % 2 == 0) "even" else "odd"), "v" -> i * 10)

  /** Inserts the documents 1 to n into the collection, and returns its name. */
  private def seed(name: String, n: Int) = Mongo.insert.many((1 to n).map(doc)).collection(name).as(name)

  private def values(name: String, field: String) =
    Mongo.findWith(document())(_.sort(document("i" -> 1))).stream[BSONDocument]().collection(name)
      .map(_.int(field)).runCollect

  def spec = suite("Operations")(
    test("ping, collection stats and the driver's actor system") {
      for {
        alive <- Mongo.ping()
        c <- seed("meta", 3)
        stats <- Mongo.stats.collection(c)
        halved <- Mongo.stats(2).collection(c)
        system <- MongoDriver.driverSystem.provide(MongoDriver.layer)
      } yield assertTrue(alive, stats.count == 3, !stats.capped, halved.size == (stats.size / 2).floor, system.name == "reactivemongo")
    },
    test("create, list, drop and bind collections") {
      for {
        _ <- Mongo.create().collection("created")
        _ <- Mongo.createCapped(4096, Some(2)).collection("capped")
        _ <- Mongo.insert.many((1 to 3).map(doc)).collection("capped")
        capped <- Mongo.stats.collection("capped")
        before <- Mongo.collectionNames
        _ <- Mongo.drop().collection("created")
        after <- Mongo.collectionNames
        coll <- Mongo.getCollection[BSONCollection]("capped")
        zcoll <- Mongo.collection(CollectionName("capped"))
        bound <- zcoll(Mongo.count(None))
        viaMongo <- ZIO.serviceWithZIO[Mongo](_.collection("capped")(Mongo.distinct[Int, List]("i")))
        viaZIO <- Mongo.collectionWithZIO("capped")(Mongo.count(None))
        viaStream <- Mongo.collectionWithStream("capped")(Mongo.findAll.stream[BSONDocument]()).runCount
      } yield assertTrue(
        before.contains("created"), !after.contains("created"), after.contains("capped"),
        capped.capped, capped.max == Some(2L), coll.name == "capped",
        bound == 2L, viaMongo.sorted == List(2, 3), viaZIO == 2L, viaStream == 2L
      )
    },
    test("insert one, many ordered or not, and a stream") {
      for {
        one <- Mongo.insert.one(doc(1)).collection("inserted")
        ordered <- Mongo.insert(ordered = true).many(Seq(doc(2), doc(3))).collection("inserted")
        unordered <- Mongo.insert.many(Seq(doc(4))).collection("inserted")
        piped <- ZStream.range(5, 10).map(doc).rechunk(2).via(Pipelines.insertAll[BSONDocument])
          .collection("inserted").runCollect
        is <- values("inserted", "i")
      } yield assertTrue(one.n == 1, ordered.n == 2, unordered.n == 1, piped.map(_.n) == Chunk(2, 2, 1),
        is == Chunk.range(1, 10).map(Some(_)))
    },
    test("find with a query builder, as one document, a required one or a stream") {
      for {
        c <- seed("found", 5)
        all <- Mongo.findAll.stream[BSONDocument]().collection(c).runCount
        greater <- Mongo.find(document("i" -> document("$gt" -> 3))).stream[BSONDocument]().collection(c).runCollect
        second <- Mongo.findWith(document())(_.sort(document("i" -> -1)).skip(1)).one[BSONDocument].collection(c)
        projected <- Mongo.find(document("i" -> 2), Some(document("k" -> 1))).requireOne[BSONDocument].collection(c)
        none <- Mongo.find(document("i" -> 9)).one[BSONDocument].collection(c)
        missing <- Mongo.find(document("i" -> 9)).requireOne[BSONDocument].collection(c).exit
      } yield assertTrue(
        all == 5L, greater.flatMap(_.int("i")) == Chunk(4, 5), second.flatMap(_.int("i")) == Some(4),
        projected.string("k") == Some("even"), projected.int("v").isEmpty, none.isEmpty, missing.isFailure
      )
    },
    test("a document stream keeps to maxDocs and follows its error handler") {
      // A document without `i` cannot be read.
      implicit val reader: BSONDocumentReader[I] = BSONDocumentReader.from[I](_.getAsTry[Int]("i").map(I(_)))
      var last = Option.empty[I]
      def stream(err: ZCursor.ZErrorHandler[Option[I]]) =
        Mongo.findWith(document())(_.sort(document("_id" -> 1))).stream[I](err = err).collection("unreadable").runCollect

      for {
        _ <- Mongo.insert.many(Seq(document("_id" -> 1, "i" -> 1), document("_id" -> 2), document("_id" -> 3, "i" -> 3)))
          .collection("unreadable")
        _ <- seed("many", 10)
        limited <- ZIO.serviceWithZIO[BZONCollection](_.aggregatorContext[BSONDocument](batchSize = Some(3))
          .prepared[ZCursor.WithOps].cursor.documentStream(maxDocs = 4).runCount).collection("many")
        skipped <- stream(Cursor.ContOnError[Option[I]]((l, _) => last = l))
        ended <- stream(Cursor.DoneOnError[Option[I]]())
        failed <- stream(ZCursor.FailOnError[Option[I]]()).exit
      } yield assertTrue(limited == 4L, skipped == Chunk(I(1), I(3)), last == Some(I(1)), ended == Chunk(I(1)), failed.isFailure)
    },
    test("count without a selector, and with one, a skip and a hint") {
      for {
        c <- seed("counted", 5)
        all <- Mongo.count(None).collection(c)
        limited <- Mongo.count(Some(2)).collection(c)
        byName <- Mongo.count(document("i" -> document("$gt" -> 1)), skip = 1, hint = Some(BSONHint(Right("_id_")))).collection(c)
        bySpec <- Mongo.count(document("k" -> "odd"), limit = Some(2), hint = Some(BSONHint(Left(document("_id" -> 1))))).collection(c)
      } yield assertTrue(all == 5L, limited == 2L, byName == 3L, bySpec == 2L)
    },
    test("update one with a document or a pipeline, many elements, and a stream") {
      val set = (i: Int, v: Int) => (document("i" -> i), document("$set" -> document("v" -> v)))
      // An empty chunk sends nothing, so it gives no result.
      val updates = ZStream.fromChannel(ZChannel.write(Chunk.empty) *> ZChannel.write(Chunk(set(5, 50), set(6, 60))))

      for {
        c <- seed("updated", 6)
        one <- Mongo.update.one(document("i" -> 1), document("$set" -> document("v" -> 1))).collection(c)
        piped <- Mongo.update.one(document("i" -> 2), List(AddFields(document("v" -> document("$add" -> array("$i", 100))))),
          upsert = false, multi = false, None, Nil).collection(c)
        element <- Mongo.update.element(document("k" -> "odd"), document("$inc" -> document("v" -> 1)), multi = true).collection(c)
        many <- Mongo.update.many(NonEmptyChunk(element)).collection(c)
        collected <- Mongo.update.collectMany(NonEmptyChunk(
          Mongo.update.element(document("i" -> 4), document("$set" -> document("v" -> 4))),
          Mongo.update.element(document("i" -> 7), document("$set" -> document("v" -> 7)), upsert = true)
        )).collection(c)
        streamed <- updates.via(Pipelines.updateAll[BSONDocument, BSONDocument]()).collection(c).runCollect
        vs <- values(c, "v")
      } yield assertTrue(
        one.nModified == 1, piped.nModified == 1, many.nModified == 3, collected.n == 2, collected.upserted.size == 1,
        streamed.map(_.n) == Chunk(2), vs == Chunk(2, 102, 31, 4, 50, 60, 7).map(Some(_))
      )
    },
    test("delete one, and many elements limited to one match or not") {
      for {
        c <- seed("deleted", 6)
        one <- Mongo.delete.one(document("i" -> 1)).collection(c)
        firstEven <- Mongo.delete.element(document("k" -> "even"), Some(1))
        allOdd <- Mongo.delete.element(document("k" -> "odd"))
        many <- Mongo.delete.many(Seq(firstEven, allOdd)).collection(c)
        left <- values(c, "i")
      } yield assertTrue(one.n == 1, many.n == 3, left == Chunk(Some(4), Some(6)))
    },
    test("find and update, find and remove") {
      for {
        c <- seed("modified", 3)
        updated <- Mongo.findAndUpdate(document("i" -> 1), document("$set" -> document("v" -> 5)), fetchNewObject = true).collection(c)
        removed <- Mongo.findAndRemove(document("i" -> 2)).collection(c)
        is <- values(c, "i")
      } yield assertTrue(
        updated.result[BSONDocument].flatMap(_.int("v")) == Some(5), updated.lastError.exists(_.updatedExisting),
        removed.value.flatMap(_.int("i")) == Some(2), is == Chunk(Some(1), Some(3))
      )
    },
    test("distinct values") {
      for {
        c <- seed("distinct", 5)
        ks <- Mongo.distinct[String, Set]("k").collection(c)
        selected <- Mongo.distinct[Int, List]("i", Some(document("k" -> "even"))).collection(c)
      } yield assertTrue(ks == Set("odd", "even"), selected.sorted == List(2, 4))
    },
    test("aggregate with a pipeline, as a stream") {
      for {
        c <- seed("aggregated", 5)
        totals <- Mongo.aggregateWith[BSONDocument](batchSize = Some(1))(
          NonEmptyChunk(Group(BSONString("$k"))("total" -> SumField("v")), Sort(Ascending("_id")))
        ).collection(c).runCollect
      } yield assertTrue(totals == Chunk(document("_id" -> "even", "total" -> 60), document("_id" -> "odd", "total" -> 90)))
    },
    test("list, ensure, create and drop indexes") {
      val byK = Index(key = Seq("k" -> IndexType.Ascending), name = Some("k_1"))
      val byV = Index(key = Seq("v" -> IndexType.Descending), name = Some("v_-1"))

      for {
        c <- seed("indexed", 2)
        created <- Mongo.ensureIndex(byK).collection(c)
        again <- Mongo.ensureIndex(byK).collection(c)
        _ <- Mongo.createIndex(byV).collection(c)
        names <- Mongo.listIndexes().collection(c).map(_.flatMap(_.name))
        dropped <- Mongo.dropIndex("k_1").collection(c)
        rest <- Mongo.indexesManagerWith(m => m.dropAll() <*> m.list()).collection(c)
      } yield assertTrue(created, !again, names.toSet == Set("_id_", "k_1", "v_-1"), dropped == 3,
        rest._1 == 2, rest._2.flatMap(_.name) == List("_id_"))
    }
  ).provideShared(StandIn.server >>> StandIn.mongo)
}
