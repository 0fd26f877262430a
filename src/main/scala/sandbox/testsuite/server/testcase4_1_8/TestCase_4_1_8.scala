/*
 * Defines an actor test case whose single step container wraps an actor built from this test
 * case's own reference and the server request actor, then calls start during construction.
 */
package sandbox.testsuite.server.testcase4_1_8

import akka.actor.{ActorRef, Props}
import sandbox.testsuite.{Container, DefaultTestCase, TestCase}

object TestCase_4_1_8 {
  /**
   * Akka matches these arguments to the class constructor by position, so their order must stay
   * the same as in the constructor.
   */
  def props(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef) =
    Props(classOf[TestCase_4_1_8], testSuite, serverRequest, serverResponse)
}

class TestCase_4_1_8(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef)
  extends TestCase(testSuite) with DefaultTestCase {

  log.info("Error handling: Message too far in future.")

  val testSteps = List(
    Container(TestStepsFor_4_1_8.props(self, serverRequest), "TestStepsFor_4_1_8")
  )

  // start this test case
  start()

}
