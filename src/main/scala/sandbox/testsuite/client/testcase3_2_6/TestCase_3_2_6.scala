/*
 * Runs test case 3.2.6 as an actor through four steps against clientRequest, with message ids 1 to
 * 4: open session, subscribe, a service start expected to be "REJECTED", and close session.
 */
package sandbox.testsuite.client.testcase3_2_6

import akka.actor._

import sandbox.testsuite._
import sandbox.testsuite.client.common._

/**
 * Implements test case 3.2.6: Error handling: Unknown service requested.
 */

object TestCase_3_2_6 {
  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef): Props =
    Props(classOf[TestCase_3_2_6], testSuite, clientRequest, clientResponse)
}

class TestCase_3_2_6(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef)
  extends TestCase(testSuite) with DefaultTestCase {

  log.info("Error handling: Unknown service requested.")

  /**
   * List of test steps to be executed
   */
  val testSteps = List(
    new Container(OpenSession.props(self, clientRequest, 1), "OpenSession"),
    new Container(Subscribe.props(self, clientRequest, 2), "Subscribe"),
    new Container(ServiceStartRequest.props(self, clientRequest, 3, "REJECTED"), "ServiceStartRequest"),
    new Container(CloseSession.props(self, clientRequest, 4), "CloseSession"))

  // Called last, because Scala initialises vals in order, so testSteps is assigned by the time
  // this runs.
  start
}
