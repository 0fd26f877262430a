package sandbox.testsuite

import java.util.concurrent.atomic.AtomicInteger
import scala.xml.Elem
import org.junit.Test
import org.junit.Assert._
import galleza.{ ObjectFactory, SoapRequest }
import sandbox.testsuite.common.ConfigWrapper
import Runs._

/**
 * The 3.x test cases, each run against the reference server TestCase_200 in a second process, or
 * against a server that the test plays itself where the reference server serves too little.
 */
class ClientCasesTest {

  def finishes(testCase: String, settings: String*): Unit =
    assertFinished(testCase, run(testCase, "TestCase_200", settings, settings, 240))

  // the case ends FAILED at the step the reference server cannot satisfy, after the last one given
  def failsAfter(testCase: String, lastFinishedStep: String, failingStep: String): Unit = {
    val result = run(testCase, "TestCase_200")
    assertFailed(testCase, result)
    assertTrue(result.log, result.log.contains("Stop testStep: " + lastFinishedStep))
    assertTrue(result.log, result.log.contains("Start testStep: " + failingStep))
  }

  @Test def openSession(): Unit = finishes("TestCase_3_1_1")
  @Test def unsubscribe(): Unit = finishes("TestCase_3_1_2")
  @Test def unknownDestinationId(): Unit = finishes("TestCase_3_1_3")
  @Test def unknownSourceId(): Unit = finishes("TestCase_3_1_4")
  @Test def noOpenSessionFirst(): Unit = finishes("TestCase_3_1_5")
  @Test def incorrectMessageNumber(): Unit = finishes("TestCase_3_1_6")
  @Test def messageTooOld(): Unit = finishes("TestCase_3_1_7")
  @Test def messageTooFarInFuture(): Unit = finishes("TestCase_3_1_8")
  @Test def moreOpenSessionMessages(): Unit = finishes("TestCase_3_1_9")
  @Test def openSessionNotStartingWithMessageIdOne(): Unit = finishes("TestCase_3_1_10")
  @Test def failureAcknowledgeForConfigurationUpdate(): Unit = finishes("TestCase_3_1_11")
  @Test def noAcknowledgeForConfigurationUpdate(): Unit = finishes("TestCase_3_1_12")

  // the service runs test.period seconds; the StatusUpdate step waits for its end
  @Test def serviceWithoutUpdate(): Unit = finishes("TestCase_3_2_1", "test.period=60", "time.timeout=75")
  @Test def serviceWithUpdateAndStop(): Unit = finishes("TestCase_3_2_2", "test.period=60")
  @Test def serviceStartsWithUpdateRequest(): Unit = finishes("TestCase_3_2_3")
  @Test def stopWhileNotStarted(): Unit = finishes("TestCase_3_2_4")
  @Test def startWhileStarted(): Unit = finishes("TestCase_3_2_5")

  @Test def unknownService(): Unit = {
    val result = run("TestCase_3_2_6", "TestCase_200")
    assertFinished("TestCase_3_2_6", result)
    assertTrue(result.peerLog, result.peerLog.contains("Service StartRequest for UNKNOWN is not for this Service-object-id(service-1)"))
  }

  @Test def failureAcknowledgeForServiceResponse(): Unit = finishes("TestCase_3_2_7")
  @Test def noAcknowledgeForServiceResponse(): Unit = finishes("TestCase_3_2_8")
  @Test def closeSessionWithActiveService(): Unit = finishes("TestCase_3_2_9")
  // the reference server answers a start with no configuration update that has a parameter 'name'
  @Test def configurationWithoutNameFromTheReferenceServer(): Unit =
    failsAfter("TestCase_3_3_1", "Subscribe", "ServiceStartRequest")
  // two fixed 60 s delays: the service must outlast them
  @Test def updateAndStopWithSeverity(): Unit = finishes("TestCase_3_3_2", "test.period=140")

  // the reference server serves one service only: the second service is rejected
  @Test def secondServiceRejectedByTheReferenceServer(): Unit =
    failsAfter("TestCase_3_3_3", "ServiceStartRequest_2", "ServiceStartRequest_3")

  // against a server that accepts a service only above the severity of the other running one
  def finishesAgainstPlayedServer(testCase: String, rejectStarts: Boolean = false, namesStarted: Boolean = false): Unit = {
    val ports = freePorts()
    val server = new PlayedServer(ports, rejectStarts, namesStarted)
    val suite = start(testCase, shortTimes ++ ports.suiteSide, testCase)
    try assertFinished(testCase, Result(suite.exitCode(90), suite.log, ""))
    finally {
      server.stop()
      suite.process.destroyForcibly()
    }
  }

  @Test def configurationCheck(): Unit = finishesAgainstPlayedServer("TestCase_3_3_1", namesStarted = true)
  @Test def secondServiceLowerThenHigherSeverity(): Unit = finishesAgainstPlayedServer("TestCase_3_3_3")
  @Test def secondServiceAfterSeverityUpdate(): Unit = finishesAgainstPlayedServer("TestCase_3_3_4")
  @Test def availableFromOnRejectedService(): Unit = finishesAgainstPlayedServer("TestCase_3_3_5", rejectStarts = true)
}

/**
 * A SUT server over plain HTTP for test.objectId and test.objectId2: acknowledges every message,
 * answers Subscribe with their configuration and status, and a service start or update with a
 * ServiceResponse and, for an accepted start, a StatusUpdate and, if it names started services, a
 * ConfigurationUpdate with the parameter 'name'.
 */
class PlayedServer(ports: Ports, rejectStarts: Boolean, namesStarted: Boolean) extends PlayedClient(ports) {
  val objectIds = List(ConfigWrapper.objectId, ConfigWrapper.objectId2)
  val messageIds = new AtomicInteger(0)
  // the severity of each running service
  var running = Map[String, Int]()

  def message(messageType: String, content: Seq[Elem]): String =
    ObjectFactory.message("sut", "testsuite", messageIds.incrementAndGet, ObjectFactory.createTimeStamp, messageType, content)

  def status(objectType: String, objectId: String, state: String): Elem =
    ObjectFactory.serviceStatusUpdate(if (state == "ACTIVE") "UNAVAILABLE" else "AVAILABLE", state, objectType, objectId)

  def answer(request: SoapRequest): Unit =
    if (request.isSubscribe) {
      send(message("ConfigurationUpdate", objectIds.map(objectId =>
        <updated xsi:type="ServiceConfiguration"><objectRef objectType="TRAFFIC_SERVICE" objectId={ objectId }/></updated>)))
      send(message("StatusUpdate", objectIds.map(status("TRAFFIC_SERVICE", _, "INACTIVE"))))
    } else if (request.isServiceStartRequest || request.isServiceUpdateRequest) {
      val severity = (request.xml \\ "body" \ "parameter" \ "@value").text.toInt
      val others = running - request.objectId
      val accepted = !rejectStarts && others.values.forall(severity > _)
      send(message("ServiceResponse", List(<requestId>{ request.requestId }</requestId>,
        <requestState>{ if (accepted) "ACCEPTED" else "REJECTED" }</requestState>)))
      if (accepted && request.isServiceUpdateRequest) running += request.objectId -> severity
      if (accepted && request.isServiceStartRequest) {
        running = Map(request.objectId -> severity)
        send(message("StatusUpdate", status(request.objectType, request.objectId, "ACTIVE") +:
          others.keys.toList.map(status(request.objectType, _, "INACTIVE"))))
        if (namesStarted)
          send(message("ConfigurationUpdate", List(<parameter>name="name" value="{ request.objectId }"</parameter>)))
      }
      if (rejectStarts)
        send(message("StatusUpdate", List(<parameter>availableFrom { ObjectFactory.createFutureTimeStamp }</parameter>)))
    }

  val answering = new Thread {
    override def run(): Unit = try while (true) answer(received.take()) catch { case _: InterruptedException => }
  }
  answering.setDaemon(true)
  answering.start()

  def stop(): Unit = {
    answering.interrupt()
    server.stop(0)
  }
}

class StartTest {

  // without arguments the program runs usedTestCases, in the order of its own list of cases
  @Test def runsUsedTestCasesWithoutArguments(): Unit = {
    val result = run("TestCase_3_1_4", "TestCase_200", arguments = Nil,
      settings = Seq("usedTestCases.0=TestCase_3_1_4", "usedTestCases.1=TestCase_3_1_3"))
    val first = result.log.indexOf("FINISHED TestCase_3_1_3 successfully")
    assertTrue(result.log, first >= 0 && result.log.indexOf("FINISHED TestCase_3_1_4 successfully") > first)
    assertEquals(result.log, 0, result.exitCode)
  }
}
