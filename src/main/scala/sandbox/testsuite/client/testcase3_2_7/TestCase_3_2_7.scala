/*
 * Runs two client sessions in order to test how the client handles a FAILURE acknowledgement of
 * its ServiceResponse. The first session subscribes and expects ACCEPTED, but answers the service
 * response with FAILURE. After a delay, a second session subscribes with an active service and
 * expects REJECTED while answering ACCEPTED, then closes the session.
 */
package sandbox.testsuite.client.testcase3_2_7

import akka.actor.{ActorRef, Props}
import sandbox.testsuite.client.common.{CloseSession, OpenSession, Subscribe, SubscribeWithActiveService}
import sandbox.testsuite.{Container, DefaultTestCase, TestCase}
import sandbox.testsuite.common.Delay

object TestCase_3_2_7 {
  def props(testSuite: ActorRef, clientRequest : ActorRef, clientResponse : ActorRef) = Props(classOf[TestCase_3_2_7], testSuite, clientRequest, clientResponse)
}

class TestCase_3_2_7(testSuite: ActorRef, clientRequest : ActorRef, clientResponse : ActorRef) extends TestCase(testSuite) with DefaultTestCase {

  log.info("Error handling: Failure acknowledgement for ServiceResponse.")

  /**
   * Message ids start again at 1 for the second session, because it is opened again.
   */
  val testSteps = List(
    Container(OpenSession.props(self, clientRequest, 1), "OpenSession_1"),
    Container(Subscribe.props(self, clientRequest, 2), "Subscribe_1"),
    Container(ServiceStartRequest.props(self, clientRequest, 3, "ACCEPTED", "FAILURE"), "ServiceStartRequest_1"),
    Container(Delay.props(self, 5), "Delay"),
    Container(OpenSession.props(self, clientRequest, 1), "OpenSession_2"),
    Container(SubscribeWithActiveService.props(self, clientRequest, 2), "Subscribe_2"),
    Container(ServiceStartRequest.props(self, clientRequest, 3, "REJECTED", "ACCEPTED"), "ServiceStartRequest_2"),
    Container(CloseSession.props(self, clientRequest, 4), "CloseSession")
  )

  // Called last, after testSteps is assigned, so that list is ready when the steps start.
  start()
}
