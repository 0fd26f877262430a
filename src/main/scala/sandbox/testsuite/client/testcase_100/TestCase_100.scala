/*
 * Defines a test case actor with one step, a ReferentieClient built with this actor and the server
 * request actor.
 */
package sandbox.testsuite.client.testcase_100

import akka.actor.{ActorRef, Props}
import sandbox.testsuite.{Container, DefaultTestCase, TestCase}

object TestCase_100 {
  def props(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef): Props =
    Props(classOf[TestCase_100], testSuite, serverRequest, serverResponse)

}

class TestCase_100(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {
  val testSteps = List(
    Container(ReferentieClient.props(self, serverRequest), "ReferentieClient")
  )

  // Runs in the constructor, after testSteps is assigned.
  start
}
