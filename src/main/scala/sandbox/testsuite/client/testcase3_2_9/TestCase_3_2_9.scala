/*
 * Runs a client error-handling test case that opens a session, subscribes, starts a service
 * expecting the ACCEPTED state and closes the session while that service is still active. After a
 * delay it repeats the same four steps. Each step is built from a Props factory given this actor
 * as its test case and the client request actor, and each step is tagged with a distinct name.
 */
package sandbox.testsuite.client.testcase3_2_9

import akka.actor.{ActorRef, _}

import sandbox.testsuite.{Container, DefaultTestCase, TestCase}
import sandbox.testsuite.client.common.{CloseSession, OpenSession, ServiceStartRequest, Subscribe}
import sandbox.testsuite.common.Delay

object TestCase_3_2_9 {
  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef): Props = Props(classOf[TestCase_3_2_9], testSuite, clientRequest, clientResponse)
}

class TestCase_3_2_9(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {

  log.info("Error handling: CloseSession with active service.")

  /**
   * Message ids restart at 1 after the delay, so the second session reuses the ids 1 to 4 of the
   * first.
   */
  val testSteps = List(
    Container(OpenSession.props(self, clientRequest, 1), "OpenSession_1"),
    Container(Subscribe.props(self, clientRequest, 2), "Subscribe_1"),
    Container(ServiceStartRequest.props(self, clientRequest, 3, "ACCEPTED", objectId), "ServiceStartRequest_1"),
    Container(CloseSession.props(self, clientRequest, 4), "CloseSession_1"),
    Container(Delay.props(self, 10), "Delay"),
    Container(OpenSession.props(self, clientRequest, 1), "OpenSession_2"),
    Container(Subscribe.props(self, clientRequest, 2), "Subscribe_2"),
    Container(ServiceStartRequest.props(self, clientRequest, 3, "ACCEPTED", objectId), "ServiceStartRequest_2"),
    Container(CloseSession.props(self, clientRequest, 4), "CloseSession_2")
  )

 start()
}
