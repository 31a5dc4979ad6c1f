// A stand-in for a MongoDB server, used by the tests and the example: no MongoDB server can be
// installed here. It serves the in-memory server of de.bwaldvogel:mongo-java-server, which does
// the real storing, querying, indexing and aggregating, and adds only what that server lacks and
// the library's calls reach: a one-member replica set that speaks OP_MSG, sessions, transactions,
// the collStats and dropIndexes fields that the driver reads, capped collections and updates
// with a pipeline.
package stubs

import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters._

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.Utils
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import de.bwaldvogel.mongo.bson.{ Document, ObjectId }
import io.netty.channel.Channel

final class StandInBackend extends MemoryBackend {
  private type Snapshot = Map[String, List[Document]]

  /**
   * The open transactions, by session id: the database, a copy of it taken at the start, and the
   * writes made in it since outside the transaction, which an abort keeps.
   */
  private val transactions = TrieMap.empty[AnyRef, (String, Snapshot, ConcurrentLinkedQueue[(String, Document)])]

  /** The capped collections, by database and name: their `max` and `size`. */
  private val capped = TrieMap.empty[(String, String), (Option[Long], Long)]

  override def handleCommand(channel: Channel, db: String, command: String, query: Document): Document = {
    val lsid = Option(query.get("lsid"))
    val commandName = command.toLowerCase

    if (Utils.isTrue(query.get("startTransaction"))) {
      transactions.put(lsid.get, (db, snapshot(channel, db), new ConcurrentLinkedQueue))
    }

    val response = commandName match {
      case "hello" | "ismaster" =>
        val me = channel.localAddress() match {
          case address: InetSocketAddress => s"${address.getHostString}:${address.getPort}"
          case address                    => address.toString
        }

        super
          .handleCommand(channel, db, "ismaster", query)
          .append("isWritablePrimary", true)
          .append("secondary", false)
          .append("maxWireVersion", 17)
          .append("logicalSessionTimeoutMinutes", 30)
          .append("setName", "rs0")
          .append("hosts", List(me).asJava)
          .append("primary", me)
          .append("me", me)

      case "startsession" =>
        ok(new Document("id", new Document("id", UUID.randomUUID())).append("timeoutMinutes", 30))

      case "endsessions" | "killsessions" | "committransaction" =>
        lsid.foreach(transactions.remove)
        ok(new Document())

      case "aborttransaction" =>
        lsid.flatMap(transactions.remove).foreach {
          case (txDb, saved, outside) =>
            restore(channel, txDb, saved)
            outside.forEach { case (write, doc) => handleCommand(channel, txDb, write, doc) }
        }
        ok(new Document())

      case "create" if Utils.isTrue(query.get("capped")) =>
        val size = number(query.remove("size")).getOrElse(0L)
        val max = number(query.remove("max"))
        query.remove("capped")
        val response = super.handleCommand(channel, db, command, query)
        capped.put(db -> query.get(command).toString, max -> size)
        response

      case "drop" =>
        capped.remove(db -> query.get(command).toString)
        super.handleCommand(channel, db, command, query)

      case "insert" =>
        val response = super.handleCommand(channel, db, command, query)
        trim(db, query.get(command).toString)
        response

      case "dropindexes" =>
        val before = collection(db, query.get(command).toString).fold(0)(_.getNumIndexes)
        super.handleCommand(channel, db, command, query).append("nIndexesWas", before)

      case "collstats" => stats(channel, db, command, query)

      case "update" if documents(query, "updates").exists(_.get("u").isInstanceOf[java.util.List[_]]) =>
        update(channel, db, query)

      case _ => super.handleCommand(channel, db, command, query)
    }

    if (Set("insert", "update", "delete", "findandmodify")(commandName) && !lsid.exists(transactions.contains)) {
      transactions.values.foreach { case (txDb, _, outside) => if (txDb == db) outside.add(command -> query.cloneDeeply()) }
    }

    response
  }

  private def ok(response: Document): Document = {
    Utils.markOkay(response)
    response
  }

  private def number(value: Any): Option[Long] = Option(value).collect { case n: Number => n.longValue }

  private def documents(doc: Document, name: String): List[Document] =
    Option(doc.get(name)).toList.flatMap(_.asInstanceOf[java.util.List[Document]].asScala)

  private def collection(db: String, name: String) = Option(resolveDatabase(db).resolveCollection(name, false))

  /** The documents of a cursor reply that the server answers in one batch. */
  private def firstBatch(response: Document): List[Document] =
    documents(response.get("cursor").asInstanceOf[Document], "firstBatch")

  private def collectionNames(channel: Channel, db: String): List[String] =
    firstBatch(super.handleCommand(channel, db, "listCollections", new Document("listCollections", 1)))
      .map(_.get("name").toString)

  private def snapshot(channel: Channel, db: String): Snapshot =
    collectionNames(channel, db).map { name =>
      name -> collection(db, name).toList.flatMap(_.queryAll().asScala.map(_.cloneDeeply()))
    }.toMap

  /** Undoes every write made in the database since the snapshot was taken. */
  private def restore(channel: Channel, db: String, saved: Snapshot): Unit = {
    val database = resolveDatabase(db)

    collectionNames(channel, db).filterNot(saved.contains).foreach(database.dropCollection(_, oplog))

    saved.foreach {
      case (name, docs) =>
        val coll = collection(db, name).getOrElse(database.createCollectionOrThrowIfExists(name))

        coll.deleteDocuments(new Document(), 0)
        if (docs.nonEmpty) coll.insertDocuments(docs.map(_.cloneDeeply()).asJava)
    }
  }

  /** Removes the oldest documents of a capped collection past its `max`. */
  private def trim(db: String, name: String): Unit =
    for {
      (Some(max), _) <- capped.get(db -> name)
      coll <- collection(db, name)
      oldest <- coll.queryAll().asScala.take(coll.count() - max.toInt)
    } coll.deleteDocuments(new Document("_id", oldest.get("_id")), 1)

  private def stats(channel: Channel, db: String, command: String, query: Document): Document = {
    val name = query.get(command).toString
    val scale = number(query.get("scale")).getOrElse(1L)
    def scaled(size: Any): Integer = Int.box((number(size).get / scale).toInt)
    val response = super.handleCommand(channel, db, command, query)
    val indexSizes = new Document()

    Option(response.remove("indexSize")).foreach {
      _.asInstanceOf[Document].forEach((index, size) => indexSizes.put(index, scaled(size)))
    }

    response.put("ns", s"$db.$name")
    response.put("size", scaled(response.get("size")))
    response.putIfAbsent("storageSize", 0)
    response.putIfAbsent("nindexes", indexSizes.size)
    response.put("indexSizes", indexSizes)
    response.put("totalIndexSize", indexSizes.values.asScala.map(_.asInstanceOf[Integer].intValue).sum)
    response.put("capped", capped.contains(db -> name))

    capped.get(db -> name).foreach {
      case (max, size) =>
        response.put("max", max.getOrElse(0L))
        response.put("maxSize", scaled(size))
    }

    response
  }

  /** An update whose `u` may be a pipeline, applied to each matching document in turn. */
  private def update(channel: Channel, db: String, query: Document): Document = {
    val name = query.get("update").toString
    var n = 0
    var nModified = 0
    val upserted = new java.util.ArrayList[Document]()
    val writeErrors = new java.util.ArrayList[Document]()

    def single(u: Document): Document =
      super.handleCommand(channel, db, "update", new Document("update", name).append("updates", List(u).asJava))

    def replace(id: Any, stages: java.util.List[_]): Int = {
      val pipeline = (new Document("$match", new Document("_id", id)) :: stages.asScala.toList).asJava
      val aggregate = new Document("aggregate", name).append("pipeline", pipeline).append("cursor", new Document())
      val result = firstBatch(super.handleCommand(channel, db, "aggregate", aggregate))

      single(new Document("q", new Document("_id", id)).append("u", result.head)).get("nModified").asInstanceOf[Int]
    }

    documents(query, "updates").zipWithIndex.foreach {
      case (u, index) =>
        val response = u.get("u") match {
          case stages: java.util.List[_] =>
            val q = u.get("q").asInstanceOf[Document]
            val matched = collection(db, name).toList.flatMap(_.handleQuery(q).asScala.map(_.get("_id")))
            val ids = if (Utils.isTrue(u.get("multi"))) matched else matched.take(1)

            if (ids.isEmpty && Utils.isTrue(u.get("upsert"))) {
              // As the server does: the new document starts from the equality fields of `q`
              val doc = new Document()
              q.forEach((field, value) => if (!field.startsWith("$") && !value.isInstanceOf[Document]) doc.put(field, value))
              doc.putIfAbsent("_id", new ObjectId())
              super.handleCommand(channel, db, "insert", new Document("insert", name).append("documents", List(doc).asJava))
              replace(doc.get("_id"), stages)

              new Document("n", 1).append("nModified", 0)
                .append("upserted", List(new Document("index", 0).append("_id", doc.get("_id"))).asJava)
            } else new Document("n", ids.size).append("nModified", ids.map(replace(_, stages)).sum)

          case _ => single(u)
        }

        n += response.get("n").asInstanceOf[Int]
        nModified += response.get("nModified").asInstanceOf[Int]
        documents(response, "upserted").foreach(d => upserted.add(d.append("index", index)))
        documents(response, "writeErrors").foreach(d => writeErrors.add(d.append("index", index)))
    }

    val response = new Document("n", n).append("nModified", nModified)
    if (!upserted.isEmpty) response.put("upserted", upserted)
    if (!writeErrors.isEmpty) response.put("writeErrors", writeErrors)
    ok(response)
  }
}

object MongoStandIn {

  /** Starts a stand-in bound to 127.0.0.1 on the given port (0 for a free one). */
  def start(port: Int): MongoServer = {
    val server = new MongoServer(new StandInBackend())
    server.bind("127.0.0.1", port)
    server
  }

  /** Serves on the port of the setting `standin.port` (default 27017) until stopped. */
  def main(args: Array[String]): Unit = {
    val server = start(sys.props.getOrElse("standin.port", "27017").toInt)
    println(s"MongoDB stand-in listening on ${server.getLocalAddress}")
    Thread.currentThread.join()
  }
}
