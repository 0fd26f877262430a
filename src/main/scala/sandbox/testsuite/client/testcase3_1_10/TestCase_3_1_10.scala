/*
 * Defines a test case actor whose constructor logs its purpose, builds a two-step list and then
 * calls start(). The first step is OpenSession, built with 2 and "FAILURE". The second is
 * CloseSession, built with 2 and "REJECTED".
 */
package sandbox.testsuite.client.testcase3_1_10

import akka.actor.{Props, ActorRef}
import sandbox.testsuite.{DefaultTestCase, Container, TestCase}

object TestCase_3_1_10 {
  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) =
    Props(classOf[TestCase_3_1_10], testSuite, clientRequest, clientResponse)
}

class TestCase_3_1_10(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef)
  extends TestCase(testSuite) with DefaultTestCase {
  log.info("Error handling: OpenSession not starting with messageId 1.")

  val testSteps = List(
    Container(OpenSession.props(self, clientRequest, 2, "FAILURE"), "OpenSession"),
    Container(CloseSession.props(self, clientRequest, 2, "REJECTED"), "CloseSession")
  )

  start()
}
