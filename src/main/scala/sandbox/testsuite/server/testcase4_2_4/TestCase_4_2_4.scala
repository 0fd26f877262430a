/*
 * Defines an Akka test case that logs its scenario and supplies one step container built from
 * TestStepsFor_4_2_4.
 */
package sandbox.testsuite.server.testcase4_2_4

import akka.actor.ActorRef
import akka.actor.Props

import sandbox.testsuite.Container
import sandbox.testsuite.DefaultTestCase
import sandbox.testsuite.TestCase

object TestCase_4_2_4 {
  /**
   * Props binds constructor arguments by position, so these three refs must stay in the
   * constructor's order.
   */
  def props(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef): Props = Props(classOf[TestCase_4_2_4], testSuite, serverRequest, serverResponse)
}

class TestCase_4_2_4(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {
  log.info("Error handling: ServiceResponse without ServiceStartRequest.")

  /**
   * Scala initializes vals in order, so this list is already set when start runs further down.
   */
  val testSteps = List(
    Container(TestStepsFor_4_2_4.props(self, serverRequest), "TestStepsFor4_2_4"))

  // main code ----------------------------------------------------------------
  start
}
