/*
 * Defines the actor for test case 4.1.7, which logs its scenario, sets a single step container
 * built from this actor and the request actor, then calls start.
 */
package sandbox.testsuite.server.testcase4_1_7

import akka.actor.{ActorRef, Props}
import sandbox.testsuite.{Container, DefaultTestCase, TestCase}

/**
 * Contains the actors that executes the test steps of test case 4.1.7.
 */
object TestCase_4_1_7 {

  /**
   * Props matches the constructor arguments by position, so this order must match the class
   * signature.
   */
  def props(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef) =
    Props(classOf[TestCase_4_1_7], testSuite, serverRequest, serverResponse)
}

class TestCase_4_1_7(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {

  log.info("Error handling: Message too old.")

  override val testSteps: List[Container] = List(
    Container(TestStepsFor_4_1_7.props(self, serverRequest), "TestStepsFor_4_1_7")
  )

  // Placed after testSteps, so that val is already initialized when start runs.
  start()
}
