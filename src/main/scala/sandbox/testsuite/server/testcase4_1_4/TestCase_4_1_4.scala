package sandbox.testsuite.server.testcase4_1_4

import akka.actor._
import sandbox.testsuite._

/**
 *  <p>
 *  Error handling: Unknown destinationId.
 *  </p>
 *  <p>
 *  Test case for testing unknown destinationId.
 *  </p>
 *
 *  @param testSuite [[ActorRef]] of the test suite.
 *  @param serverRequest [[ActorRef]] of the server listening for messages sent by a client on the request channel.
 *  @param serverResponse [[ActorRef]] of the server listening for messages sent by a client on the response channel.
 *
 */
class TestCase_4_1_4(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {
  log.info("Error handling: Unknown destinationId.")
  /**
   * The single step container is built from this actor's own ref and the request-channel server,
   * and is named after the steps object.
   */
  val testSteps = List(
    new Container(TestStepsFor_4_1_4.props(self, serverRequest), "TestStepsFor_4_1_4"))
  // Called last in the constructor so that testSteps is already assigned; a val in the class body
  // is still null until its own line has run.
  start
}

/**
 *  <p>
 *  Companion object of the class [[TestCase_4_1_4]].
 *  </p>
 *  <p>
 *  Factory for [[akka.actor.Props]] of an actor of the class [[TestCase_4_1_4]].
 *  </p>
 */
object TestCase_4_1_4 {
  /**
   *  <p>
   *  Factory for [[akka.actor.Props]] of an actor of the class [[TestCase_4_1_4]].
   *  </p>
   *  <p>
   *  DESCRIPTION: <br />
   *  4.1.4 - ""Unknown destinationId" [nicht OPTIONAL] -> Check (SYS Logging, MSG Log )"
   *  </p>
   *
   *  @param testSuite [[ActorRef]] of the test suite.
   *  @param serverRequest [[ActorRef]] of the server listening for messages sent by a client on the request channel.
   *  @param serverResponse [[ActorRef]] of the server listening for messages sent by a client on the response channel.
   *  @return [[akka.actor.Props]] of an actor of the class [[TestCase_4_1_4]].
   */
  def props(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef) = Props(classOf[TestCase_4_1_4], testSuite, serverRequest, serverResponse)
}
