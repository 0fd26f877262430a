package sandbox.testsuite

import akka.actor.ActorSystem

/**
 * Starts the TestSuite with the test case names given as arguments.
 */
object Main extends App {
  val system = ActorSystem("testsuite")
  system.actorOf(TestSuite.props(args), "testSuite")
}
