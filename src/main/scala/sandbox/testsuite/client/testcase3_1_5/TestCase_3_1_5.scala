/*
 * Runs two steps that each expect rejection: Subscribe with message id 1, then CloseSession with
 * id 2, with no OpenSession step before them.
 */
package sandbox.testsuite.client.testcase3_1_5

import akka.actor.{Props, ActorRef}
import sandbox.testsuite.{DefaultTestCase, Container, TestCase}

object TestCase_3_1_5 {
  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) = {
    Props(classOf[TestCase_3_1_5], testSuite, clientRequest, clientResponse)
  }
}

class TestCase_3_1_5(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {

  log.info("Error handling: Session not started with OpenSession.")
  /**
   * Both steps report to self and send through clientRequest.
   */
  val testSteps = List(
    Container(Subscribe.props(self, clientRequest, 1), "Subscribe"),
    Container(CloseSession.props(self, clientRequest, 2), "CloseSession")
  )
  // start comes after testSteps in the constructor, so the list is already assigned when start
  // runs.
  start

}
