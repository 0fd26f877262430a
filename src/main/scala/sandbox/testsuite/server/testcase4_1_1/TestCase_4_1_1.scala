package sandbox.testsuite.server.testcase4_1_1

import akka.actor.{ActorRef, Props}
import sandbox.testsuite.{Container, DefaultTestCase, TestCase}

/**
 * Implementatie van test case 4.1.1 "Open session".
 * <br><br>
 * Het doel van deze test case is om een sessie aan te maken.
 *
 * @param testSuite     De TestSuite.
 * @param serverRequest De acceptor die SOAP berichten afhandelt.
 */
class TestCase_4_1_1(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {
  log.info("Happy flow: Open session.")

  // 1. Geef de teststappen op.
  override val testSteps: List[Container] =
    // Declared before start() so this val is already initialised when start() runs.
    List(
      Container(TestStepsFor_4_1_1.props(self, serverRequest), "TestStepsFor4_1_1")
    )

  // 2. Initialiseer en start de teststappen.
  start()

} // class

/**
 * Houdt zich bezig met het opstarten van de test case.
 */
object TestCase_4_1_1 {
  /**
   * Resolved by reflection at actor creation; the arguments must match the constructor in order
   * and type.
   */
  def props(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef): Props = Props(classOf[TestCase_4_1_1], testSuite, serverRequest, serverResponse)
} // object
