/*
 * Test case for a message timestamped too far in the future, built from an open-session step and a
 * close-session step that report back to this actor.
 */
package sandbox.testsuite.client.testcase3_1_8

import akka.actor.{ActorRef, Props}
import sandbox.testsuite.{Container, DefaultTestCase, TestCase}

object TestCase_3_1_8 {
  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) =
    Props(classOf[TestCase_3_1_8], testSuite, clientRequest, clientResponse)
}

class TestCase_3_1_8(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {

  log.info("Error handling: Message too far in future.")

  val testSteps = List(
    new Container(OpenSession.props(self, clientRequest, 1), "OpenSession"),
    new Container(CloseSession.props(self, clientRequest, 2), "CloseSession")
  )

  // Keep this after the testSteps definition, because vals are initialised in order and the list
  // would still be null before it.
  start()

}
