/*
 * Defines an error-handling test case with two steps, listed in order. The first opens a session
 * toward fakeRemoteId, and the second sends a close request; both expect a rejection.
 */
package sandbox.testsuite.client.testcase3_1_3

import akka.actor.{ Props, ActorRef }
import sandbox.testsuite.{Container, DefaultTestCase, TestCase}

object TestCase_3_1_3 {
  def props(testSuite: ActorRef, clientRequest: ActorRef,
              clientResponse: ActorRef): Props =
    Props(classOf[TestCase_3_1_3], testSuite, clientRequest, clientResponse)
}

/**
 * Error handling: Unknown destinationId.
 */
class TestCase_3_1_3(testSuite: ActorRef, clientRequest: ActorRef,
    clientResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {

  log.info("Error handling: Unknown destinationId.")

  /**
   * testSteps is set before start() is called, and message ids 1 and 2 follow the step order.
   */
  val testSteps = List(
    Container(OpenSession.props(self, clientRequest, 1), "OpenSession"),
    Container(CloseSession.props(self, clientRequest, 2), "CloseSession")
  )

  start()
}
