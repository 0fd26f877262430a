/*
 * Defines an actor test case that checks severity ordering between two services in one session.
 * Service one starts on objectId with value 10. Service two on objectId2 is then expected REJECTED
 * at 5 and ACCEPTED at 20, and each of those requests also carries service one's id and value. The
 * steps are numbered 1 to 6.
 */
package sandbox.testsuite.client.testcase3_3_3

import akka.actor.{ ActorRef, Props }
import sandbox.testsuite.{ Container, DefaultTestCase, TestCase }
import sandbox.testsuite.client.common._

object TestCase_3_3_3 {
  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef): Props = Props(classOf[TestCase_3_3_3], testSuite, clientRequest, clientResponse)
}

class TestCase_3_3_3(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef)
    extends TestCase(testSuite) with DefaultTestCase {

  log.info("Happy flow: Start service 1 and then servic 2, first with a lower severity and then with a higher severity.")

  /**
   * This is the trailing value in both service two requests, so it must equal the value that
   * request 3 started service one with.
   */
  val ernstValueServiceOne = 10
  val lowerErnstValue = 5
  val higherErnstValue = 20

  /**
   * The outcome depends on the values: 5 is below 10, so the start expects REJECTED, and 20 is
   * above 10, so it expects ACCEPTED.
   */
  val testSteps =
    List(
      Container(OpenSession.props(self, clientRequest, 1), "OpenSession_1"),
      Container(Subscribe.props(self, clientRequest, 2), "Subscribe_1"),
      Container(ServiceStartRequest.props(self, clientRequest, 3, "ACCEPTED", objectId, ernstValueServiceOne), "ServiceStartRequest_1"),
      Container(ServiceStartRequest.props(self, clientRequest, 4, "REJECTED", objectId2, lowerErnstValue, objectId, ernstValueServiceOne), "ServiceStartRequest_2"),
      Container(ServiceStartRequest.props(self, clientRequest, 5, "ACCEPTED", objectId2, higherErnstValue, objectId, ernstValueServiceOne), "ServiceStartRequest_3"),
      Container(CloseSession.props(self, clientRequest, 6), "CloseSession_2"))

  start()

}
