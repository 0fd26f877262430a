/*
 * Defines an actor test case that logs its scenario, puts one step actor (built from this actor
 * and the server request actor) into its step list, and calls start() as the final constructor
 * statement, after that list is assigned.
 */
package sandbox.testsuite.server.testcase4_2_6

import akka.actor.{Props, ActorRef}
import sandbox.testsuite.{Container, DefaultTestCase, TestCase}

object TestCase_4_2_6 {
	/**
	 * Props built with classOf are matched to the constructor by argument order and types when the
	 * actor is created.
	 */
	def props(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef) = Props(classOf[TestCase_4_2_6], testSuite, serverRequest, serverResponse)
}

class TestCase_4_2_6(testSuite: ActorRef, serverRequest: ActorRef, serverResponse: ActorRef) extends TestCase(testSuite) with DefaultTestCase {

	// =================================================================================================================
	// Test data

	log.info("Happy flow: Service without update.")

	// =================================================================================================================
	// Test steps

	val testSteps = List(
		Container(TestStepsFor_4_2_6.props(self, serverRequest), "TestStepsFor4_2_6")
	)

	// =================================================================================================================
	// Start test

	start()
}
