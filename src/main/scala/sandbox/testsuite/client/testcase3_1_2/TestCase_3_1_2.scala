/*
 * Defines a client test case whose step list opens a session, subscribes, goes through three alive
 * steps, unsubscribes, has two only-alive steps, subscribes again and then closes. The companion's
 * props builds the actor from its constructor arguments, and each step is given self as its test
 * case plus the client request actor.
 */
package sandbox.testsuite.client.testcase3_1_2

import akka.actor.{ Props, ActorRef }
import sandbox.testsuite.{Container, DefaultTestCase, TestCase}
import sandbox.testsuite.client.common._

object TestCase_3_1_2 {
  def props(testSuite: ActorRef, clientRequest: ActorRef,
              clientResponse: ActorRef): Props =
    Props(classOf[TestCase_3_1_2], testSuite, clientRequest, clientResponse)
}

/**
 * Happy flow: Open session with Unsubscribe.
 */
class TestCase_3_1_2(testSuite: ActorRef, clientRequest: ActorRef,
    clientResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {

  log.info("Happy flow: Open session with Unsubscribe.")

  /**
   * Message ids rise from 1 to 5 across the steps that send requests, while the alive steps take
   * no id.
   */
  val testSteps = List(
    Container(OpenSession.props(self, clientRequest, 1), "OpenSession"),
    Container(Subscribe.props(self, clientRequest, 2), "Subscribe_1"),
    Container(ALive.props(self), "Alive_1"),
    Container(ALive.props(self), "Alive_2"),
    Container(ALive.props(self), "Alive_3"),
    Container(UnSubscribe.props(self, clientRequest, 3), "UnSubscribe"),
    Container(OnlyALive.props(self), "Alive_4"),
    Container(OnlyALive.props(self), "Alive_5"),
    Container(Subscribe.props(self, clientRequest, 4), "Subscribe_2"),
    Container(CloseSession.props(self, clientRequest, 5), "CloseSession")
  )

  // start() must follow testSteps, because Scala initialises vals in constructor order and
  // testSteps would still be null before that point.
  start()
}
