/*
 * Happy-flow test case that lists six steps in order: open session (message id 1), subscribe (id
 * 2), three ALive steps, and close session (id 3).
 */
package sandbox.testsuite.client.testcase3_1_1

import akka.actor._
import sandbox.testsuite.{Container, DefaultTestCase, TestCase}

object TestCase_3_1_1 {
  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) = Props(classOf[TestCase_3_1_1], testSuite, clientRequest, clientResponse)
}

class TestCase_3_1_1(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {
  log.info("Happy flow: Open session.")

  // List the test steps
  val testSteps = List(
    Container(sandbox.testsuite.client.common.OpenSession.props(self, clientRequest, 1), "OpenSession"),
    Container(sandbox.testsuite.client.common.Subscribe.props(self, clientRequest, 2), "Subscribe"),
    Container(sandbox.testsuite.client.common.ALive.props(self), "Alive_1"),
    Container(sandbox.testsuite.client.common.ALive.props(self), "Alive_2"),
    Container(sandbox.testsuite.client.common.ALive.props(self), "Alive_3"),
    Container(sandbox.testsuite.client.common.CloseSession.props(self, clientRequest, 3), "CloseSession")
  )

  // Kept below the testSteps val because Scala initialises constructor vals in order, so testSteps
  // is already set whenever start() reads it.
  start()
}
