/*
 * Test case for incorrect message numbers: it opens a session, then runs Subscribe and
 * CloseSession steps with out-of-order numbers, each expecting its request to be turned down.
 */
package sandbox.testsuite.client.testcase3_1_6

import akka.actor.ActorRef
import akka.actor.Props
import sandbox.testsuite.TestCase
import sandbox.testsuite.Container
import sandbox.testsuite.client.common.OpenSession
import sandbox.testsuite.DefaultTestCase

object TestCase_3_1_6 {

  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef): Props =
    Props(classOf[TestCase_3_1_6], testSuite, clientRequest, clientResponse)

}

class TestCase_3_1_6(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {

  log.info("Error handling: Incorrect message number.")
  /**
   * The numbers run 1, 3, 2: Subscribe skips 2, and CloseSession then goes back to 2, below the 3
   * already sent.
   */
  val testSteps = List(Container(OpenSession.props(self, clientRequest, 1), "OpenSession"), Container(Subscribe.props(self, clientRequest, 3), "Subscribe"), Container(CloseSession.props(self, clientRequest, 2), "CloseSession"))
  start

}
