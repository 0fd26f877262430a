package sandbox.testsuite.client.testcase3_1_9

import akka.actor.{ActorRef, Props}
import sandbox.testsuite.{TestCase, DefaultTestCase, Container}
import sandbox.testsuite.common.Delay

object TestCase_3_1_9 {
    def props(testSuite: ActorRef, clientRequest: ActorRef,
        clientResponse: ActorRef): Props = Props(classOf[TestCase_3_1_9],
            testSuite, clientRequest, clientResponse)
}

/**
 * Check the handling of additional OpenSession messages.
 * Send an OpenSession message, which is accepted. Send an additional OpenSession
 * message, which should be rejected. Send another OpenSession message after
 * some time, which should be accepted. Send CloseSession, which should be accepted.
 */
class TestCase_3_1_9(testSuite: ActorRef, clientRequest: ActorRef,
    clientResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {
    log.info("Error handling: More OpenSession messages.")
    
    /**
     * All three OpenSession steps reuse messageId 1 and differ only in the expected state;
     * CloseSession uses 2.
     */
    val testSteps = List(
            Container(OpenSession.props(self, clientRequest, 1, "ACCEPTED"), "OpenSession_1"),
            Container(OpenSession.props(self, clientRequest, 1, "FAILURE"), "OpenSession_2"),
            Container(Delay.props(self, 10), "Delay"),
            Container(OpenSession.props(self, clientRequest, 1, "ACCEPTED"), "OpenSession_3"),
            Container(CloseSession.props(self, clientRequest, 2, "ACCEPTED"), "CloseSession")
    )
    
    // Keep start after testSteps: vals initialise in order, so testSteps read before its
    // definition would still be null.
    start
}
