/*
 * Test case actor that builds two steps and runs them. OpenSession uses messageId 1 and
 * CloseSession uses messageId 2. Both steps receive self as their testCase and clientRequest as
 * their request, and clientResponse is not passed to either step.
 */
package sandbox.testsuite.client.testcase3_1_4

import akka.actor.{Props, ActorRef}
import sandbox.testsuite.{Container, TestCase, DefaultTestCase}

object TestCase_3_1_4 {
  // constructor Props
  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef): Props =
    Props(classOf[TestCase_3_1_4], testSuite, clientRequest, clientResponse)
}

class TestCase_3_1_4(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef)
  extends TestCase(testSuite) with DefaultTestCase {

  log.info("Error handling: Unknown sourceId.")

  /**
   * all test steps in correct order
   */
  val testSteps = List(
    Container(OpenSession.props(self, clientRequest, 1), "OpenSession"),
    Container(CloseSession.props(self, clientRequest, 2), "CloseSession")
  )

  // This is called last in the constructor, after testSteps has been built.
  start()
}
