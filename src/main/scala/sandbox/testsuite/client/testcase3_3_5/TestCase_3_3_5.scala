/*
 * A test case actor that defines four client steps: open session, subscribe, a service start
 * expecting a REJECTED state with availableFrom required, and close session. It then calls start()
 * from the TestCase base.
 */
package sandbox.testsuite.client.testcase3_3_5

import akka.actor.ActorRef
import akka.actor.Props

import sandbox.testsuite._
import sandbox.testsuite.client.common._

object TestCase_3_3_5 {
  def props(testSuite: ActorRef,
            clientRequest: ActorRef,
            clientResponse: ActorRef): Props = Props(classOf[TestCase_3_3_5], testSuite, clientRequest, clientResponse)
}

class TestCase_3_3_5(testSuite: ActorRef,
                     clientRequest: ActorRef,
                     clientResponse: ActorRef)
  extends TestCase(testSuite) with DefaultTestCase {

  log.info("Happy Flow: When service rejected recieve parameter 'availableFrom' in ServiceStatusUpdate.")

  /**
   * Message ids run 1 to 4 in list order. The service start step passes true, so finishing also
   * requires availableFrom in the status update.
   */
  val testSteps =
    List(
      new Container(OpenSession.props(self, clientRequest, 1), "OpenSession"),
      new Container(Subscribe.props(self, clientRequest, 2), "Subscribe"),
      new Container(ServiceStartRequest.props(self, clientRequest, 3, "REJECTED", objectId, true), "ServiceStartRequest_2"),
      new Container(CloseSession.props(self, clientRequest, 4), "CloseSession"))

  // start() is the last constructor statement, so testSteps is already initialized when it runs.
  start()
}
