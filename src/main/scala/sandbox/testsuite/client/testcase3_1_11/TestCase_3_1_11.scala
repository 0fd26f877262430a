/*
 * Defines an actor test case whose steps open a session, subscribe, expect no message for twice
 * the alive timeout, send a service start request and close the session.
 */
package sandbox.testsuite.client.testcase3_1_11

import akka.actor.{ActorRef, Props}
import sandbox.testsuite.client.common.OpenSession
import sandbox.testsuite.common.{ConfigWrapper, NoMessage}
import sandbox.testsuite.{Container, DefaultTestCase, TestCase}

object TestCase_3_1_11 {
  def props(testSuite: ActorRef, clientRequest: ActorRef,
            clientResponse: ActorRef): Props =
    // Props built from a class takes positional arguments, so they must keep the constructor's
    // order.
    Props(classOf[TestCase_3_1_11], testSuite, clientRequest, clientResponse)
}

/**
 * Error handling: failure acknowledgement for ConfigurationUpdate.
 * @param testSuite reference to testSuite
 */
class TestCase_3_1_11(testSuite: ActorRef, clientRequest: ActorRef,
                      clientResponse: ActorRef)
extends TestCase(testSuite) with DefaultTestCase {
  log info ("Error handling: Failure acknowledgement for ConfigurationUpdate.")

  val testSteps: List[Container] = List(
    Container(OpenSession.props(self, clientRequest, 1), "OpenSession"),
    Container(Subscribe.props(self, clientRequest, 2), "Subscribe"),
    Container(NoMessage.props(self, 2 * ConfigWrapper.aliveTimeout),
      "NoMessage"),
    Container(ServiceStartRequest.props(self, clientRequest, 3),
      "ServiceStartRequest"),
    Container(CloseSession.props(self, clientRequest, 4), "CloseSession")
  )

  // Called after testSteps is assigned, since a val declared later would still be null here.
  start
}
