/*
 * Defines an Akka test case actor checking how an unknown sourceId is handled; it runs one step
 * container built from TestStepsFor_4_1_5 with the server request actor.
 */
package sandbox.testsuite.server.testcase4_1_5

import sandbox.testsuite.{Container, DefaultTestCase, TestCase}
import akka.actor.{Props, ActorRef}

object TestCase_4_1_5 {
  def props(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef): Props =
    Props(classOf[TestCase_4_1_5], testSuite, serverRequest, serverResponse)
}
/**
  * validate the handling off errors
  *
  * 1) unknown sourceid
  *
  */
class TestCase_4_1_5(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef)
                    extends TestCase(testSuite) with DefaultTestCase {
  log.info("Error handling: Unknown sourceId.")

  /**
   * The steps receive self, so they report back to this test case.
   */
  override val testSteps = List(
    new Container(TestStepsFor_4_1_5.props(self, serverRequest), "TestStepsFor_4_1_5")
  )

  // Called after testSteps is assigned, so the list is already set rather than null.
  start()
}
