/*
 * Tests the Distributor, Service, ConfigStore and Response actors by wiring each to a Recorder
 * that puts what it receives into a shared blocking queue. Each test then takes those messages in
 * order with next() and checks both their content and their order. Queries go through ask with a
 * five-second timeout. JUnit makes a fresh instance per test, so every test gets its own
 * ActorSystem and queue, and shuts the system down afterwards.
 */
package sandbox.testsuite.common

import java.util.concurrent.{ LinkedBlockingQueue, TimeUnit }
import scala.concurrent.Await
import scala.concurrent.duration._
import akka.actor.{ Actor, ActorSystem, Props }
import akka.pattern.ask
import akka.util.Timeout
import org.junit.{ After, Test }
import org.junit.Assert._
import galleza.{ ObjectFactory, SoapRequest, SoapResponse }
import sandbox.testsuite.{ Runs, TIMEOUT }

// records every message it gets
class Recorder(queue: LinkedBlockingQueue[Any]) extends Actor {
  /**
   * The queue is unbounded, so put never blocks the actor.
   */
  def receive = { case message => queue.put(message) }
}

class ActorsTest {
  val system = ActorSystem("test")
  val messages = new LinkedBlockingQueue[Any]()
  val recorder = system.actorOf(Props(classOf[Recorder], messages))
  implicit val timeout = Timeout(5.seconds)

  @After def shutdown(): Unit = system.shutdown()

  /**
   * poll gives null after five seconds, so a missing message fails the assertion instead of
   * hanging the test.
   */
  def next(): Any = messages.poll(5, TimeUnit.SECONDS)

  // the SOAP text that the Service queued next
  def nextQueued(): SoapRequest = next() match { case ADD(request) => new SoapRequest(request) }

  /**
   * Three Alive requests with ids 1, 2 and 3, used in that order by the distributor test.
   */
  val requests = (1 to 3).map(id => ObjectFactory.createAlive("testsuite", "sut", id, ObjectFactory.createTimeStamp))

  @Test def distributorSendsOneRequestAtATime(): Unit = {
    val distributor = system.actorOf(Distributor.props(recorder, 1))
    distributor ! ADD(requests(0))
    distributor ! ADD(requests(1))
    // Only the first request goes out, because the second waits behind it.
    assertEquals(SEND_REQUEST(requests(0)), next())
    // no answer within updateTimeout: reported, and the request stays in flight
    assertEquals(TIMEOUT, next())
    // The acknowledgement ends the request in flight, so the queued second request is sent next.
    distributor ! RETURN_RESPONSE(new SoapResponse(ObjectFactory.createAcknowledge(1)))
    assertEquals(SEND_REQUEST(requests(1)), next())
    // After RESET, a newly added request is expected to go out straight away.
    distributor ! RESET
    distributor ! ADD(requests(2))
    assertEquals(SEND_REQUEST(requests(2)), next())
  }

  @Test def serviceSwitchesOnAndOff(): Unit = {
    val service = system.actorOf(Service.props(recorder, "TRAFFIC_SERVICE", "service-1"))
    // state is a def, so each use asks the actor again.
    def state = Await.result(service ? AskState, 5.seconds)

    // An update while the service is off is rejected.
    service ! UpdateService("r1", 60)
    assertEquals("REJECTED", nextQueued().requestState)
    service ! StartService("r2", 60)
    val response = nextQueued()
    assertTrue(response.isServiceResponse && response.requestState == "ACCEPTED" && response.requestId == "r2")
    assertTrue(nextQueued().contains("ServiceStatusUpdate", "TRAFFIC_SERVICE", "service-1", "UNAVAILABLE", "ACTIVE"))
    assertEquals("ON", state)
    service ! StartService("r3", 60)
    assertEquals("REJECTED", nextQueued().requestState)
    service ! StopService
    assertTrue(nextQueued().contains("ServiceStatusUpdate", "TRAFFIC_SERVICE", "service-1", "AVAILABLE", "INACTIVE"))
    assertEquals("OFF", state)
    // stopping a service that is off says nothing
    service ! StopService
    // A null after 500 ms means the recorder got nothing.
    assertNull(messages.poll(500, TimeUnit.MILLISECONDS))
  }

  @Test def serviceEndsWhenItsDurationRunsOut(): Unit = {
    val service = system.actorOf(Service.props(recorder, "TRAFFIC_SERVICE", "service-1"))
    // A duration of 1 runs out within the waits of nextQueued, and the first two messages are the
    // acceptance and the activation update.
    service ! StartService("r1", 1)
    nextQueued()
    nextQueued()
    assertTrue(nextQueued().contains("ServiceStatusUpdate", "TRAFFIC_SERVICE", "service-1", "AVAILABLE", "INACTIVE"))
    assertEquals("OFF", Await.result(service ? AskState, 5.seconds))
  }

  @Test def configStoreGivesTheLastTypeConfiguredForAnObject(): Unit = {
    val configStore = system.actorOf(ConfigStore.props())
    def typeOf(objectId: String) = Await.result(configStore ? AskType(objectId), 5.seconds)
    assertEquals("UNKNOWN", typeOf("service-1"))
    val configuration = ObjectFactory.createConfigurationUpdate("sut", "testsuite", 1, ObjectFactory.createTimeStamp)
    // This configuration types service-1 as REROUTING_SERVICE and leaves other ids UNKNOWN.
    configStore ! SetConfig(new SoapRequest(configuration).xml)
    assertEquals("REROUTING_SERVICE", typeOf("service-1"))
    assertEquals("UNKNOWN", typeOf("service-2"))
  }

  @Test def responseListensOnlyWhileItsSystemRuns(): Unit = {
    val port = Runs.freePorts().suite
    def listening = Runs.bound(port)
    system.actorOf(Response.props(recorder, "localhost", port))
    val deadline = System.currentTimeMillis + 10000
    // Binding happens asynchronously, so the port is checked every 100 ms for up to ten seconds.
    while (!listening && System.currentTimeMillis < deadline) Thread.sleep(100)
    assertTrue(listening)
    system.shutdown()
    // Waiting for termination makes sure the port is checked only after the actors have stopped.
    system.awaitTermination(10.seconds)
    assertFalse(listening)
  }
}
