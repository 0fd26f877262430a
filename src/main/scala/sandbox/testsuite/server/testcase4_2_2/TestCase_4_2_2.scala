/*
 * Defines an Akka test-case actor that logs its scenario, builds one step container from
 * TestStepsFor_4_2_2 with its own ref and the server request actor, then calls start().
 */
package sandbox.testsuite.server.testcase4_2_2

import akka.actor.{Props, ActorRef}
import sandbox.testsuite.{Container, DefaultTestCase, TestCase}

object TestCase_4_2_2 {
  def props(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef) =
    // Props with classOf passes these arguments reflectively, so their order and types must match
    // the class constructor.
    Props(classOf[TestCase_4_2_2], testSuite, serverRequest, serverResponse)
}

class TestCase_4_2_2(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {
  log.info("Happy flow: Service with update and stop.")

  val testSteps = Container(TestStepsFor_4_2_2.props(self, serverRequest), "TestStepsFor4_2_2") :: Nil

  start()
}
