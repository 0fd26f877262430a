/*
 * A happy-flow client test case that opens a session, subscribes, starts a service and then closes
 * the session. Its ServiceStartRequest step comes from this package, so the step also requires a
 * configuration update that carries a 'name' parameter.
 */
package sandbox.testsuite.client.testcase3_3_1

import akka.actor.{ActorRef, _}

import sandbox.testsuite.{Container, DefaultTestCase, TestCase}
import sandbox.testsuite.client.common.{CloseSession, OpenSession, Subscribe}

/**
 * Props is built from the class and an argument list, so the arguments must match the
 * constructor's order and types.
 */
object TestCase_3_3_1 {
  def props(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef): Props = Props(classOf[TestCase_3_3_1], testSuite, clientRequest, clientResponse)
}

class TestCase_3_3_1(testSuite: ActorRef, clientRequest: ActorRef, clientResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {

  log.info("Happy flow: Check if ServiceConfiguration message has parameter 'name'.")

  /**
   * Message ids 1 to 4 follow the step order. The service start is answered with the
   * configuration update whose parameter 'name' is checked.
   */
  val testSteps = List(
    Container(OpenSession.props(self, clientRequest, 1), "OpenSession"),
    Container(Subscribe.props(self, clientRequest, 2), "Subscribe"),
    Container(ServiceStartRequest.props(self, clientRequest, 3, "ACCEPTED", objectId), "ServiceStartRequest"),
    Container(CloseSession.props(self, clientRequest, 4), "CloseSession")
  )

  start()
}
