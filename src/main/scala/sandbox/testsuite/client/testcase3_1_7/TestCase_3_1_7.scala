/*
 * Defines client test 3.1.7, logged as error handling for a too-old message, as two steps that
 * share clientRequest and report back to this actor.
 */
package sandbox.testsuite.client.testcase3_1_7

import akka.actor.{ActorRef, Props}
import sandbox.testsuite._

object TestCase_3_1_7 {
  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef): Props = Props(classOf[TestCase_3_1_7], testSuite, clientRequest, clientResponse)
}

/**
 * Client TestCase_3_1_7 object
 */
class TestCase_3_1_7(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {
  log.info("Error handling: Message too old.")

  /**
   * OpenSession is listed first with messageId 1 and CloseSession second with messageId 2, and
   * each gets self as its testCase.
   */
  override val testSteps: List[Container] = List(
    Container(OpenSession.props(self, clientRequest, 1), "OpenSession"),
    Container(CloseSession.props(self, clientRequest, 2), "CloseSession")
  )

  /** start test-case execution */
  start
}
