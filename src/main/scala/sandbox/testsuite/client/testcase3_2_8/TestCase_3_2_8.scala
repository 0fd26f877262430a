/*
 * Defines an actor test case that drives the client through two sessions, leaving the first
 * session's service start unanswered. The first session opens, subscribes and starts a service
 * with message ids 1 to 3. After a delay, a second session reuses ids 1 to 3 and then closes with
 * id 4.
 */
package sandbox.testsuite.client.testcase3_2_8

import akka.actor.{ActorRef, Props}
import sandbox.testsuite.client.common.{CloseSession, OpenSession, Subscribe, SubscribeWithActiveService}
import sandbox.testsuite.common.Delay
import sandbox.testsuite.{Container, DefaultTestCase, TestCase}

object TestCase_3_2_8 {
  /**
   * The constructor arguments are passed by position through reflection, and all three are
   * ActorRef, so swapping two of them would compile and run unnoticed.
   */
  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) = Props(classOf[TestCase_3_2_8], testSuite, clientRequest, clientResponse)
}

class TestCase_3_2_8(testSuite: ActorRef, clientRequest : ActorRef, clientResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase{
  log info "Error handling: No acknowledgement for ServiceResponse."

  /**
   * The first run leaves the ServiceResponse unanswered and expects ACCEPTED. After a waitTimeout
   * delay, a new session with message ids restarting at 1 expects REJECTED.
   */
  val testSteps = List(
    Container(OpenSession.props(self, clientRequest, 1), "OpenSession_1"),
    Container(Subscribe.props(self, clientRequest, 2), "Subscribe_1"),
    Container(ServiceStartRequest.props(self, clientRequest, 3, "ACCEPTED", "TIMEOUT"), "ServiceStartRequest_1"),
    Container(Delay.props(self, waitTimeout), "Delay"),
    Container(OpenSession.props(self, clientRequest, 1), "OpenSession_2"),
    Container(SubscribeWithActiveService.props(self, clientRequest, 2), "Subscribe_2"),
    Container(ServiceStartRequest.props(self, clientRequest, 3, "REJECTED", "ACCEPTED"), "ServiceStartRequest_2"),
    Container(CloseSession.props(self, clientRequest, 4), "CloseSession")
  )
  // Sits after testSteps because Scala assigns vals in declaration order, so any read of testSteps
  // before its definition would see null.
  start()
}
