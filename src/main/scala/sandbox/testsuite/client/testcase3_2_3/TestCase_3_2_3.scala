/*
 * Sets up a client test case actor that sends an open-session, subscribe, service-update and
 * close-session step through the client request actor, in that order, where the update is expected
 * to be rejected.
 */
package sandbox.testsuite.client.testcase3_2_3

import akka.actor._

import sandbox.testsuite._
import sandbox.testsuite.client.common._

object TestCase_3_2_3 {
  /**
   * Akka builds the actor reflectively from these arguments in constructor order, so a changed
   * constructor signature only fails when the actor is created.
   */
  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) = Props(classOf[TestCase_3_2_3], testSuite, clientRequest, clientResponse)
}

class TestCase_3_2_3(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {
  log.info("Error handling: Service starts with ServiceUpdateRequest.")
  
  /**
   * No ServiceStartRequest comes before the update, so testState is REJECTED here, not the
   * ACCEPTED of the happy flows; messageId runs 1 to 4.
   */
  val testSteps = List(
    Container(props = OpenSession.props(self, clientRequest, messageId = 1), 
        name = "OpenSession"),
    Container(props = Subscribe.props(self, clientRequest, messageId = 2),
        name = "Subscribe"),
    Container(props = ServiceUpdateRequest.props(self, clientRequest, messageId = 3, testState = "REJECTED", objectId),
        name = "ServiceUpdateRequest"),
    Container(props = CloseSession.props(self, clientRequest, messageId = 4),
        name = "CloseSession")
        )

  // Placed after testSteps is assigned, since a call above it would see that val still null during
  // construction.
  start()
}
