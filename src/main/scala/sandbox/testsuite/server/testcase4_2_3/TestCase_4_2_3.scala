package sandbox.testsuite.server.testcase4_2_3

import akka.actor._
import sandbox.testsuite._

object TestCase_4_2_3 {
  /**
   * Factory method for [[akka.actor.Props]].
   * @return [[akka.actor.Props]] for creating this actor.
   */
  def props(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef): Props =
    // Arguments are matched to the constructor by reflection, so they must stay in constructor
    // order; a mismatch fails only when the actor is created, not at compile time.
    Props(classOf[TestCase_4_2_3], testSuite, serverRequest, serverResponse)
}

/**
 * Error handling test case for a wrong service response.
 *
 * @param testSuite [[akka.actor.ActorRef]] of the test suite.
 * @param serverRequest [[akka.actor.ActorRef]] of the server-request.
 * @param serverResponse [[akka.actor.ActorRef]] of the server-response.
 */
class TestCase_4_2_3(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef)
  extends TestCase(testSuite) with DefaultTestCase {

  // Runs in the constructor, so it logs once per actor instance.
  log.info("Error handling: Wrong ServiceResponse.")

  // create all test steps in advance
  val testSteps = List(
    Container(TestStepsFor_4_2_3.props(self, serverRequest), "TestStepsFor4_2_3")
  )

  // start this test case
  start()

}
