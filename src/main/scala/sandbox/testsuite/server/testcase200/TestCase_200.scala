package sandbox.testsuite.server.testcase200

import akka.actor.{ActorRef, Props}
import sandbox.testsuite.{Container, DefaultTestCase, TestCase}

/**
 * Referentie test case voor de testen van de SOAP services.
 *
 * @param serverRequest De acceptor die SOAP berichten afhandelt.
 * @param testSuite     De TestSuite.
 *
 */
class TestCase_200(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {

  // 1. Geef de teststappen op.
  override val testSteps: List[Container] =
    // The step gets self, a reference back to this test case.
    List(Container(ReferentieServer.props(self, serverRequest), "ReferentieServer"))

  // 2. Initialiseer en start de teststappen.
  start()

} // class

/**
 * Houdt zich bezig met het opstarten van de test case.
 */
object TestCase_200 {
  /**
   * Resolved by reflection at actor creation: arguments must match the constructor in order and
   * type, or creation fails.
   */
  def props(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef): Props = Props(classOf[TestCase_200], testSuite, serverRequest, serverResponse)
} // object
