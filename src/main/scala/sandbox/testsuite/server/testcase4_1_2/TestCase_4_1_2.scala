/*
 * Props-built test case actor that wraps one step container, handing itself and the server request
 * actor to those steps, and starts on construction.
 */
package sandbox.testsuite.server.testcase4_1_2

import akka.actor.{ActorRef, Props}
import sandbox.testsuite._

object TestCase_4_1_2 {
  def props(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef) =
    Props(classOf[TestCase_4_1_2], testSuite, serverRequest, serverResponse)
}

class TestCase_4_1_2(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {
  log.info("Error handling: Failure acknowledgement for OpenSession.")

  val testSteps = List(
    Container(TestStepsFor_4_1_2.props(self, serverRequest), "TestStepsFor_4_1_2")
  )

  // Runs after testSteps is assigned, since class-body vals initialise in order.
  start()
}
