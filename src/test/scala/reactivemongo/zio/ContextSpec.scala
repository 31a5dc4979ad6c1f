package reactivemongo.zio

import java.time.Instant

import zio.{ Chunk, Trace, ZIO }
import zio.stream.ZStream
import zio.test._
import zio.test.junit.JUnitRunnableSpec

import reactivemongo.api.{ FailoverStrategy, ReadConcern, ReadPreference, WriteConcern }
import reactivemongo.api.bson._
import reactivemongo.api.bson.collection.BSONCollection

class ContextSpec extends JUnitRunnableSpec {
  private val context = MongoOverrideContext.mongoContextWith(ZIO.succeed(_))

  def spec = suite("Context")(
    test("aspects override the context for what they wrap only, and the operations use it") {
      val strategy = FailoverStrategy(retries = 2)

      for {
        effect <- context @@ Mongo.aspects.readPreference(ReadPreference.secondary) @@
          Mongo.aspects.writeConcern(WriteConcern.Journaled)
        afterEffect <- context
        stream <- ZStream.fromZIO(context).@@(Mongo.aspects.readConcern(ReadConcern.Majority)).runHead
        afterStream <- context
        overridden <- Mongo.getCollection[BSONCollection]("any") @@ Mongo.aspects.failoverStrategy(strategy)
        streamed <- ZStream.fromZIO(Mongo.getCollection[BSONCollection]("any"))
          .@@(Mongo.aspects.failoverStrategy(strategy)).runHead
        default <- Mongo.getCollection[BSONCollection]("any")
      } yield assertTrue(
        effect == MongoOverrideContext(readPreference = Some(ReadPreference.secondary), writeConcern = Some(WriteConcern.Journaled)),
        stream.contains(MongoOverrideContext(readConcern = Some(ReadConcern.Majority))),
        afterEffect == MongoOverrideContext(), afterStream == MongoOverrideContext(),
        overridden.failoverStrategy == strategy, streamed.map(_.failoverStrategy).contains(strategy),
        default.failoverStrategy != strategy
      )
    },
    test("object ids take their time from ZIO's clock, or come from the factory in scope") {
      val fixed = BSONObjectID.generate()
      val factory = new ObjectIdFactory {
        def generate(fillOnlyTimestamp: Boolean)(implicit trace: Trace) = ZIO.succeed(fixed)
      }

      for {
        _ <- TestClock.setTime(Instant.ofEpochSecond(1000000L))
        id <- Mongo.objectId
        timestampOnly <- Mongo.objectId(fillOnlyTimestamp = true)
        local <- ObjectIdFactory.withObjectId(factory)(Mongo.objectId)
        scoped <- ZIO.scoped(ObjectIdFactory.withObjectIdScoped(factory) *> Mongo.objectId)
        after <- ZIO.serviceWithZIO[Mongo](_.objectId)
      } yield assertTrue(
        id.time == 1000000000L, timestampOnly.time == id.time, timestampOnly.byteArray.drop(4).forall(_ == 0),
        id.byteArray.drop(4).exists(_ != 0), local == fixed, scoped == fixed, after != fixed
      )
    },
    test("a transaction commits when its effect succeeds, and aborts, undoing its writes and those of the transactions nested in it, when it fails") {
      def insert(i: Int) = Mongo.insert.one(document("i" -> i)).collection("transactions")

      for {
        _ <- Mongo.session[Mongo](Mongo.transaction[Any](insert(1) *> insert(2)))
        failed <- Mongo.session[Mongo](Mongo.transaction[Any](insert(3) *> ZIO.fail("rolled back"))).exit
        nested <- Mongo.session[Mongo](Mongo.transaction[Any](Mongo.transaction[Any](Mongo.transaction[Any](insert(4))) *> ZIO.fail("both"))).exit
        is <- Mongo.findAll.stream[BSONDocument]().collection("transactions").map(_.int("i")).runCollect
      } yield assertTrue(
        failed.causeOption.flatMap(_.failureOption).contains("rolled back"),
        nested.causeOption.flatMap(_.failureOption).contains("both"), is == Chunk(Some(1), Some(2))
      )
    }
  ).provideShared(StandIn.server >>> StandIn.mongo)
}
