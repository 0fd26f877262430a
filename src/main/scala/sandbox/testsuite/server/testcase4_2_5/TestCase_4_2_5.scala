package sandbox.testsuite.server.testcase4_2_5

import akka.actor.{ActorRef, Props}
import sandbox.testsuite.{Container, DefaultTestCase, TestCase}

/**
 * checks correct behaviour for not accepted service start requests
 *
 * @param testSuite reference to the parent
 * @param serverRequest reference to the server
 * @param serverResponse reference to the server
 */
class TestCase_4_2_5(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {
  log.info("Error handling: Rejected ServiceStartRequest.")

  /**
   * The steps get self as parent, so results return to this test case.
   */
  val testSteps = List(Container(TestStepsFor_4_2_5.props(self, serverRequest), "TestStepsFor4_2_5"))

  // Must stay after testSteps: the class body runs top-down, so a later val would still be null
  // here.
  start()
}

object TestCase_4_2_5 {
  def props(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef) =
    Props(classOf[TestCase_4_2_5], testSuite, serverRequest, serverResponse)
}
