/*
 * Builds an actor test case whose steps open a session, subscribe, run a NoMessage step with a
 * delay of twice the alive timeout, request a service start and close the session. The companion
 * creates its Props, and the class passes the ordered step list to TestCase through start().
 */
package sandbox.testsuite.client.testcase3_1_12

import akka.actor.{ActorRef, Props}
import sandbox.testsuite.client.common.OpenSession
import sandbox.testsuite.common.{ConfigWrapper, NoMessage}
import sandbox.testsuite.{DefaultTestCase, Container, TestCase}

object TestCase_3_1_12 {
  /**
   * Props binds the constructor reflectively, so these arguments must keep the constructor's
   * order.
   */
  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef): Props = Props(classOf[TestCase_3_1_12], testSuite, clientRequest, clientResponse)
}

class TestCase_3_1_12(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {

  log.info("Error handling: No acknowledgement for ConfigurationUpdate.")

  /**
   * Request steps take message ids 1 to 4 in list order, while the NoMessage step takes none.
   */
  override val testSteps = List(
    Container(OpenSession.props(self, clientRequest, messageId = 1), "OpenSession"),
    Container(Subscribe.props(self, clientRequest, messageId = 2), "Subscribe"),
    Container(NoMessage.props(self, delay = 2 * ConfigWrapper.aliveTimeout), "NoMessage"),
    Container(ServiceStartRequest.props(self, clientRequest, messageId = 3), "ServiceStartRequest"),
    Container(CloseSession.props(self, clientRequest, messageId = 4), "CloseSession")
  )

  // Called after the testSteps override is initialised, so start() sees the full list rather than
  // null.
  start()
}
