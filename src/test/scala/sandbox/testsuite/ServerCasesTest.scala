package sandbox.testsuite

import java.net.{ HttpURLConnection, InetSocketAddress, SocketTimeoutException, URL }
import java.util.concurrent.{ LinkedBlockingQueue, TimeUnit }
import scala.io.Source
import com.sun.net.httpserver.{ HttpExchange, HttpHandler, HttpServer }
import org.junit.Test
import org.junit.Assert._
import galleza.{ ObjectFactory, SoapRequest, SoapResponse }
import sandbox.testsuite.common.ConfigWrapper
import Runs._

/**
 * The 4.x test cases, each run against the reference client TestCase_100 in a second process, or
 * against a client that the test plays itself where the reference client never opens a new session.
 */
class ServerCasesTest {

  val withoutService = Seq("test.client.useStartService=false")
  val withService = Seq("test.client.useStartService=true", "test.client.useUpdateServiceAndStop=false")
  val withServiceUpdateAndStop = Seq("test.client.useStartService=true", "test.client.useUpdateServiceAndStop=true")

  def finishes(testCase: String, settings: Seq[String]): Unit =
    assertFinished(testCase, run(testCase, "TestCase_100", settings, settings))

  @Test def openSession(): Unit = finishes("TestCase_4_1_1", withoutService)
  @Test def failureAcknowledgeForOpenSession(): Unit = finishes("TestCase_4_1_2", withoutService)
  @Test def incorrectMessageNumber(): Unit = finishes("TestCase_4_1_6", withoutService)
  @Test def messageTooOld(): Unit = finishes("TestCase_4_1_7", withoutService)
  @Test def messageTooFarInFuture(): Unit = finishes("TestCase_4_1_8", withoutService)
  @Test def serviceWithoutUpdate(): Unit = finishes("TestCase_4_2_1", withService)
  @Test def serviceWithUpdateAndStop(): Unit = finishes("TestCase_4_2_2", withServiceUpdateAndStop)
  @Test def wrongServiceResponse(): Unit = finishes("TestCase_4_2_3", withService)
  @Test def serviceResponseWithoutStartRequest(): Unit = finishes("TestCase_4_2_4", withService)
  @Test def rejectedServiceStartRequest(): Unit = finishes("TestCase_4_2_5", withService)
  @Test def severityParameter(): Unit = finishes("TestCase_4_2_6", withService)

  // once subscribed the case allows only CloseSession: the client's ServiceStartRequest fails it
  @Test def openSessionFailsOnStartedService(): Unit =
    assertFailed("TestCase_4_1_1", run("TestCase_4_1_1", "TestCase_100", peerSettings = Seq("test.client.useStartService=true")))

  // a REJECTED answer to the suite's ServiceResponse is a warning: the service starts and the case goes on
  @Test def severityParameterWithRejectedServiceResponse(): Unit =
    playedBy("TestCase_4_2_6", "ServiceResponse") { (client, suite) =>
      client.openAndSubscribe()
      assertTrue(client.send(ObjectFactory.createServiceStartRequest("sut", "testsuite", 3, ObjectFactory.createTimeStamp,
        "TRAFFIC_SERVICE", ConfigWrapper.objectId, 50)).get.isAccepted)
      val refused = client.refused.poll(20, TimeUnit.SECONDS)
      assertTrue(suite.log, refused != null && refused.isServiceResponse)
      var started = false
      while (!started) {
        val request = client.received.poll(20, TimeUnit.SECONDS)
        assertNotNull(suite.log, request)
        started = request.contains("ServiceStatusUpdate", "TRAFFIC_SERVICE", ConfigWrapper.objectId, "UNAVAILABLE", "ACTIVE")
      }
      assertTrue(client.send(ObjectFactory.createCloseSession("sut", "testsuite", 4, ObjectFactory.createTimeStamp)).get.isAccepted)
    }

  @Test def noAcknowledgeForOpenSession(): Unit = playClient("TestCase_4_1_3") { client =>
    assertEquals(None, client.send(ObjectFactory.createOpenSession("sut", "testsuite", 1, ObjectFactory.createTimeStamp), 2000))
  }

  @Test def unknownDestinationId(): Unit = playClient("TestCase_4_1_4")(refusesConfiguration)

  @Test def unknownSourceId(): Unit = playClient("TestCase_4_1_5")(refusesConfiguration)

  // the suite's first ConfigurationUpdate is not meant for this client: it refuses it
  def refusesConfiguration(client: PlayedClient): Unit = {
    client.openAndSubscribe()
    val refused = client.refused.poll(20, TimeUnit.SECONDS)
    assertTrue(refused != null && refused.isConfigurationUpdate)
    Thread.sleep(1000)
  }

  /**
   * Starts the server case, lets the client begin as given, then opens a session, subscribes,
   * awaits the configuration and status, and closes the session: the case must finish.
   */
  def playClient(testCase: String)(begin: PlayedClient => Unit): Unit =
    playedBy(testCase) { (client, suite) =>
      begin(client)
      client.received.clear()
      client.openAndSubscribe()
      var updates = Set[String]()
      while (updates.size < 2) {
        val request = client.received.poll(20, TimeUnit.SECONDS)
        assertNotNull(suite.log, request)
        if (request.isConfigurationUpdate || request.isStatusUpdate) updates += request.messageType
      }
      assertTrue(client.send(ObjectFactory.createCloseSession("sut", "testsuite", 3, ObjectFactory.createTimeStamp)).get.isAccepted)
    }

  // starts the server case, lets the client play its part once it listens: then the case must finish
  def playedBy(testCase: String, rejectedType: String = "")(play: (PlayedClient, Run) => Unit): Unit = {
    val ports = freePorts()
    val client = new PlayedClient(ports, rejectedType)
    val suite = start(testCase, shortTimes ++ ports.suiteSide, testCase)
    try {
      suite.listening(ports.suite)
      play(client, suite)
      assertFinished(testCase, Result(suite.exitCode(60), suite.log, ""))
    } finally {
      client.server.stop(0)
      suite.process.destroyForcibly()
    }
  }
}

/**
 * A SUT client over plain HTTP: acknowledges what the suite sends, and refuses a message that
 * is not from the suite or not for this client, or of the type it rejects.
 */
class PlayedClient(ports: Ports, rejectedType: String = "") {
  val received = new LinkedBlockingQueue[SoapRequest]()
  val refused = new LinkedBlockingQueue[SoapRequest]()

  val server = HttpServer.create(new InetSocketAddress("localhost", ports.peer), 0)
  server.createContext("/exchange", new HttpHandler {
    def handle(exchange: HttpExchange): Unit = {
      val request = new SoapRequest(Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString)
      val known = request.isDestinationId("sut") && request.isSourceId("testsuite") && request.messageType != rejectedType
      (if (known) received else refused).put(request)
      val acknowledge = ObjectFactory.createAcknowledge(request.messageId, if (known) "ACCEPTED" else "REJECTED").getBytes("UTF-8")
      exchange.getResponseHeaders.set("Content-Type", "text/xml; charset=UTF-8")
      exchange.sendResponseHeaders(200, acknowledge.length)
      exchange.getResponseBody.write(acknowledge)
      exchange.close()
    }
  })
  server.start()

  // the acknowledge, or None when none comes within the limit
  def send(message: String, limitMillis: Int = 10000): Option[SoapResponse] = {
    val connection = new URL(s"http://localhost:${ports.suite}/exchange").openConnection.asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)
    connection.setReadTimeout(limitMillis)
    connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8")
    connection.getOutputStream.write(message.getBytes("UTF-8"))
    try Some(new SoapResponse(Source.fromInputStream(connection.getInputStream, "UTF-8").mkString))
    catch { case _: SocketTimeoutException => None }
    finally connection.disconnect()
  }

  def openAndSubscribe(): Unit = {
    assertTrue(send(ObjectFactory.createOpenSession("sut", "testsuite", 1, ObjectFactory.createTimeStamp)).get.isAccepted)
    assertTrue(send(ObjectFactory.createSubscribe("sut", "testsuite", 2, ObjectFactory.createTimeStamp)).get.isAccepted)
  }
}
