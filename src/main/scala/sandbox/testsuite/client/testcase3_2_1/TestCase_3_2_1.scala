/*
 * Client-side test case actor that defines a fixed sequence of step actors: open a session,
 * subscribe, request a service start expected to be ACCEPTED, wait, handle a status update for the
 * same objectId, then close the session.
 */
package sandbox.testsuite.client.testcase3_2_1

import akka.actor._

import sandbox.testsuite._
import sandbox.testsuite.common._
import sandbox.testsuite.client.common._

object TestCase_3_2_1 {
  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) = Props(classOf[TestCase_3_2_1], testSuite, clientRequest, clientResponse)
}

class TestCase_3_2_1(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {
  log.info("Happy flow: Service without ServiceUpdateRequest.")
  
  /**
   * Wait length is 60 less than ConfigWrapper.period, so a period of 300 gives a delay of 240.
   */
  val delayTime = ConfigWrapper.period - 60
  
  /**
   * Each Container pairs a step's Props with a name; messageIds rise from 1 to 4 in list order.
   */
  val testSteps = List(
    Container(props = OpenSession.props(self, clientRequest, messageId = 1), 
        name = "OpenSession"),
    Container(props = Subscribe.props(self, clientRequest, messageId = 2),
        name = "Subscribe"),
    Container(props = ServiceStartRequest.props(self, clientRequest, messageId = 3, testState = "ACCEPTED", objectId),
        name = "ServiceStartRequest"),
    Container(props = Delay.props(self, delayTime), 
        name = "Delay"),
    Container(props = StatusUpdate.props(self, objectId),
        name = "StatusUpdate"),
    Container(props = CloseSession.props(self, clientRequest, messageId = 4),
        name = "CloseSession")
        )

  
  // Called last because Scala runs constructor statements in order, so testSteps and delayTime are
  // set before start() runs.
  start()
}
