package sandbox.testsuite.server.testcase4_2_1

import akka.actor.ActorRef
import akka.actor.Props

import sandbox.testsuite.TestCase
import sandbox.testsuite.Container
import sandbox.testsuite.DefaultTestCase

/**
 * Happy flow: service without update
 * 
 * Purpose of this test case is to verify if things work as 
 * expected using the default flow.
 *
 */
object TestCase_4_2_1 {
  def props(
      testSuite: ActorRef,
      serverRequest: ActorRef,
      serverResponse: ActorRef): Props =
    // Arguments reach the constructor by reflection, so their order must match it; a mismatch
    // fails only when the actor is created.
    Props(classOf[TestCase_4_2_1], testSuite, serverRequest, serverResponse)
}

class TestCase_4_2_1(
    testSuite: ActorRef,
    serverRequest: ActorRef,
    serverResponse: ActorRef)
    extends TestCase(testSuite) with DefaultTestCase {

  log.info("Happy flow: Service without update.")

  val testSteps = List(
    Container(TestStepsFor_4_2_1.props(self, serverRequest), "TestStepsFor4_2_1"))
  
  // Called after testSteps is assigned; any earlier, it would see null.
  start
}
