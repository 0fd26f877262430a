/*
 * Client-side test case actor that defines a fixed sequence of step actors for a full service
 * lifecycle: open a session, subscribe, start a service, wait, update it, wait again, stop it,
 * then close the session. The start, update and stop requests all use the same objectId and expect
 * the state ACCEPTED.
 */
package sandbox.testsuite.client.testcase3_2_2

import akka.actor._

import sandbox.testsuite._
import sandbox.testsuite.common._
import sandbox.testsuite.client.common._

object TestCase_3_2_2 {
  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) = Props(classOf[TestCase_3_2_2], testSuite, clientRequest, clientResponse)
}

class TestCase_3_2_2(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {
  log.info("Happy flow: Service with update and stop.")
  
  /**
   * The same wait is used for both delays and is 60 less than ConfigWrapper.period, so a period of
   * 300 gives 240 before the update and 240 before the stop.
   */
  val delayTime = ConfigWrapper.period - 60
  
  /**
   * The two Delay steps get the distinct names Delay_1 and Delay_2; messageIds run from 1 to 6 in
   * list order.
   */
  val testSteps = List(
    Container(props = OpenSession.props(self, clientRequest, messageId = 1), 
        name = "OpenSession"),
    Container(props = Subscribe.props(self, clientRequest, messageId = 2),
        name = "Subscribe"),
    Container(props = ServiceStartRequest.props(self, clientRequest, messageId = 3, testState = "ACCEPTED", objectId),
        name = "ServiceStartRequest"),
    Container(props = Delay.props(self, delayTime), 
        name = "Delay_1"),
    Container(props = ServiceUpdateRequest.props(self, clientRequest, messageId = 4, testState = "ACCEPTED", objectId),
        name = "ServiceUpdateRequest"),
    Container(props = Delay.props(self, delayTime), 
        name = "Delay_2"),
    Container(props = ServiceStopRequest.props(self, clientRequest, messageId = 5, testState = "ACCEPTED", objectId),
        name = "ServiceStopRequest"),
    Container(props = CloseSession.props(self, clientRequest, messageId = 6),
        name = "CloseSession")
        )

  // Called after testSteps is defined, since Scala initializes vals in declaration order and an
  // earlier call would see it unset.
  start()
}
