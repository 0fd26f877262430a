/*
 * Sets up an actor test case that logs its purpose, declares one step container built from
 * TestStepsFor_4_1_6 with its own reference and the request actor, then starts.
 */
package sandbox.testsuite.server.testcase4_1_6

import akka.actor.{Props, ActorRef}
import sandbox.testsuite.{Container, DefaultTestCase, TestCase}

object TestCase_4_1_6 {
  /**
   * The three references are passed reflectively in constructor order, so their order here must
   * match the class's parameter list.
   */
  def props(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef): Props = Props(classOf[TestCase_4_1_6], testSuite, serverRequest, serverResponse)
}

class TestCase_4_1_6(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {

  log.info("Error handling: Incorrect message number.")

  override val testSteps = List(Container(TestStepsFor_4_1_6.props(self, serverRequest), "TestStepsFor_4_1_6"))

  // Constructor statements run in order, so testSteps is already assigned when start() is called.
  start()
}
