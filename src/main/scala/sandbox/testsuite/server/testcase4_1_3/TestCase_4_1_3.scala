/*
 * Defines an Akka test-case actor that logs its purpose, builds a one-entry step list wrapping the
 * TestStepsFor_4_1_3 actor, then calls start().
 */
package sandbox.testsuite.server.testcase4_1_3

import akka.actor._
import sandbox.testsuite._

object TestCase_4_1_3 {
  def props(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef): Props =
    // Props with classOf passes these arguments reflectively, so their order must match the
    // constructor's.
    Props(classOf[TestCase_4_1_3], testSuite, serverRequest, serverResponse)
}

/**
  * Error handling test: no acknowledgement for OpenSession.
  */
class TestCase_4_1_3(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef)
  extends TestCase(testSuite) with DefaultTestCase {

  log.info("Error handling: No acknowledgement for OpenSession.")

  val testSteps = List(
    Container(TestStepsFor_4_1_3.props(self, serverRequest), "TestStepsFor_4_1_3")
  )

  // Runs after testSteps is assigned, since the constructor body executes top to bottom.
  start()
}
