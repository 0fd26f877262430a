/*
 * Defines test case 3.2.5, which checks that starting a service that is already running is
 * rejected. After opening a session and subscribing, it sends a first start request that must be
 * ACCEPTED. A second start request for the same object must then be REJECTED, and the session is
 * closed at the end.
 */
package sandbox.testsuite.client.testcase3_2_5

import akka.actor.{Props, ActorRef}
import sandbox.testsuite.{DefaultTestCase, TestCase, Container}
import sandbox.testsuite.client.common.{Subscribe, OpenSession, CloseSession}

object TestCase_3_2_5 {
  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) = Props(classOf[TestCase_3_2_5], testSuite, clientRequest, clientResponse)
}

/**
  * TestCase 3.2.5: Service started while already started
  * - OpenSession
  * - Subscribe
  * - ServiceStart, expect ACCEPTED
  * - ServiceStartRequest, expect REJECTED
  * - CloseSession
  */
class TestCase_3_2_5(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {
log.info("Error handling: Service started while already started.")
  val testSteps = List(
    new Container(OpenSession.props(self, clientRequest, 1), "OpenSession"),
    new Container(Subscribe.props(self, clientRequest, 2), "Subscribe"),
    new Container(ServiceStartRequest.props(self, clientRequest, 3, "ACCEPTED", objectId), "ServiceStartRequest1"),
    new Container(ServiceStartRequest.props(self, clientRequest, 4, "REJECTED", objectId, true), "ServiceStartRequest_2"),
    new Container(CloseSession.props(self, clientRequest, 5), "CloseSession")
  )

  // `start` comes after `testSteps` so that the list is already set when the steps begin to run.
  start
}
