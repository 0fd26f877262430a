/*
 * Defines an actor test case that runs one client session. It opens and subscribes, starts a
 * service on objectId with value 10, waits, updates it to 5, waits, stops it, then closes. The
 * steps are listed in order with request numbers 1 to 6, and start() is invoked once the list
 * exists.
 */
package sandbox.testsuite.client.testcase3_3_2

import akka.actor.{ ActorRef, Props }
import sandbox.testsuite.{ Container, DefaultTestCase, TestCase }
import sandbox.testsuite.client.common._
import sandbox.testsuite.common.Delay

object TestCase_3_3_2 {
  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef): Props = Props(classOf[TestCase_3_3_2], testSuite, clientRequest, clientResponse)
}

class TestCase_3_3_2(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef)
    extends TestCase(testSuite) with DefaultTestCase {

  log.info("Happy flow: Service with update and stop.")

  /**
   * Passed to both Delay steps, so the pause after the start and the pause after the update are
   * the same length.
   */
  val delayTime = 60
  val someErnstValue = 10
  val someOtherErnstValue = 5

  /**
   * Order matters here: the update and the stop act on the service begun on the same objectId.
   * Request numbers rise with position, and the delays are not numbered.
   */
  val testSteps =
    List(
      Container(OpenSession.props(self, clientRequest, 1), "OpenSession"),
      Container(Subscribe.props(self, clientRequest, 2), "Subscribe"),
      Container(ServiceStartRequest.props(self, clientRequest, 3, "ACCEPTED", objectId, someErnstValue), "ServiceStartRequest"),
      Container(Delay.props(self, delayTime), "Delay_1"),
      Container(ServiceUpdateRequest.props(self, clientRequest, 4, "ACCEPTED", objectId, someOtherErnstValue), "ServiceUpdateRequest"),
      Container(Delay.props(self, delayTime), "Delay_2"),
      Container(ServiceStopRequest.props(self, clientRequest, 5, "ACCEPTED", objectId), "ServiceStopRequest"),
      Container(CloseSession.props(self, clientRequest, 6), "CloseSession"))

  // Comes after testSteps in the constructor because Scala initializes vals in declaration order.
  start()

}
