/*
 * Defines test case 3.2.4, which checks that a service stop request is rejected when the service
 * was never started. The steps open a session, subscribe, send the stop and then close the
 * session, each with the next message id.
 */
package sandbox.testsuite.client.testcase3_2_4

import akka.actor.{Props, ActorRef}
import sandbox.testsuite.{DefaultTestCase, TestCase, Container}
import sandbox.testsuite.client.common.{Subscribe, OpenSession, CloseSession}

object TestCase_3_2_4 {
  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) = Props(classOf[TestCase_3_2_4], testSuite, clientRequest, clientResponse)
}

/**
  * TestCase 3.2.4: Service stopped while not started
  * - OpenSession
  * - Subscribe
  * - ServiceStop, expect REJECTED
  * - CloseSession
  */
class TestCase_3_2_4(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {
  import sandbox.testsuite.client.common.ServiceStopRequest
  log.info("Error handling: Service stopped while not started.")
  /**
   * The steps are built before `start` is called, because vals initialise in order and `start`
   * would otherwise see a null list.
   */
  val testSteps = List(
    new Container(OpenSession.props(self, clientRequest, 1), "OpenSession"),
    new Container(Subscribe.props(self, clientRequest, 2), "Subscribe"),
    new Container(ServiceStopRequest.props(self, clientRequest, 3, "REJECTED", objectId), "ServiceStopRequest"),
    new Container(CloseSession.props(self, clientRequest, 4), "CloseSession")
  )

  start
}
