package sandbox.testsuite.client.testcase3_3_4

import akka.actor.{ ActorRef, Props }
import sandbox.testsuite.{ Container, DefaultTestCase, TestCase }
import sandbox.testsuite.client.common._

object TestCase_3_3_4 {
  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef): Props = Props(classOf[TestCase_3_3_4], testSuite, clientRequest, clientResponse)
}

class TestCase_3_3_4(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef)
    extends TestCase(testSuite) with DefaultTestCase {

  log.info("Happy flow: Start service 1 and then servic 2, first with a lower severity and then with a higher severity.")

  val highestErnstValueServiceOne = 20
  val lowestErnstValueServiceOne = 5
  val inBetweenErnstValueServiceTwo = 10

  /**
   * Service two at 10 is expected to be REJECTED while service one holds 20. Service one is then
   * updated down to 5, below service two, and the same start is expected to be ACCEPTED. The
   * trailing value must track service one's current value.
   */
  val testSteps =
    List(
      Container(OpenSession.props(self, clientRequest, 1), "OpenSession_1"),
      Container(Subscribe.props(self, clientRequest, 2), "Subscribe_1"),
      Container(ServiceStartRequest.props(self, clientRequest, 3, "ACCEPTED", objectId, highestErnstValueServiceOne), "ServiceStartRequest_1"),
      Container(ServiceStartRequest.props(self, clientRequest, 4, "REJECTED", objectId2, inBetweenErnstValueServiceTwo, objectId, highestErnstValueServiceOne), "ServiceStartRequest_2"),
      Container(ServiceUpdateRequest.props(self, clientRequest, 5, "ACCEPTED", objectId, lowestErnstValueServiceOne), "ServiceUpdateRequest_1"),
      Container(ServiceStartRequest.props(self, clientRequest, 6, "ACCEPTED", objectId2, inBetweenErnstValueServiceTwo, objectId, lowestErnstValueServiceOne), "ServiceStartRequest_2"),
      Container(CloseSession.props(self, clientRequest, 7), "CloseSession_2"))

  // Keep this below testSteps, because vals are assigned in declaration order.
  start()

}
