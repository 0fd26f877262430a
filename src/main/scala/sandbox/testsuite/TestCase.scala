package sandbox.testsuite

import akka.actor.{ Actor, ActorLogging, ActorRef }

/**
 * 
 * TestCases always start their TestSteps
 * 
 */

abstract class TestCase(val testSuite: ActorRef) extends Actor with ActorLogging {

  // Must be provided by the implementation of TestCase
  val testSteps: List[Container]

  var index = 0
  var name = ""
  var testStep: ActorRef = null

  def start() = {
    name = testSteps(index).name
    log.info("*** Start testStep: " + name)
    // Throws if index is out of range. The name becomes the child actor name, which must be unique
    // among live children.
    testStep = context.actorOf(testSteps(index).props, name)
  }
}
