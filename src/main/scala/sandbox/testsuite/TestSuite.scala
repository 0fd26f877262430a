/*
 * Runs a selected list of test case actors one at a time and also serves as the handler for
 * incoming HTTP connections. On construction it creates the request, response and config store
 * children, picks test cases from the arguments or the configuration, and starts the first one. A
 * FINISHED message stops the current test case and starts the next; FAILED, or FINISHED from the
 * last one, shuts the actor system down and exits the JVM with status 1 or 0. Matching POST
 * requests and any HTTP response are forwarded to whichever test case is running at that moment.
 */
package sandbox.testsuite

import akka.actor._
import akka.io.Tcp.Connected
import scala.collection.JavaConversions.seqAsJavaList
import spray.can.Http
import spray.http._
import spray.http.HttpMethods._
import spray.http.Uri.Path
import sandbox.testsuite.client.testcase_100._
import sandbox.testsuite.client.testcase3_1_1._;
import sandbox.testsuite.client.testcase3_1_10._;
import sandbox.testsuite.client.testcase3_1_11._;
import sandbox.testsuite.client.testcase3_1_12._;
import sandbox.testsuite.client.testcase3_1_2._;
import sandbox.testsuite.client.testcase3_1_3._;
import sandbox.testsuite.client.testcase3_1_4._;
import sandbox.testsuite.client.testcase3_1_5._;
import sandbox.testsuite.client.testcase3_1_6._;
import sandbox.testsuite.client.testcase3_1_7._;
import sandbox.testsuite.client.testcase3_1_8._;
import sandbox.testsuite.client.testcase3_1_9._;
import sandbox.testsuite.client.testcase3_2_1._;
import sandbox.testsuite.client.testcase3_2_2._;
import sandbox.testsuite.client.testcase3_2_3._;
import sandbox.testsuite.client.testcase3_2_4._;
import sandbox.testsuite.client.testcase3_2_5._;
import sandbox.testsuite.client.testcase3_2_6._;
import sandbox.testsuite.client.testcase3_2_7._;
import sandbox.testsuite.client.testcase3_2_8._;
import sandbox.testsuite.client.testcase3_2_9._;
import sandbox.testsuite.client.testcase3_3_1._;
import sandbox.testsuite.client.testcase3_3_2._;
import sandbox.testsuite.client.testcase3_3_3._;
import sandbox.testsuite.client.testcase3_3_4._;
import sandbox.testsuite.client.testcase3_3_5._;
import sandbox.testsuite.server.testcase200._
import sandbox.testsuite.server.testcase4_1_1._;
import sandbox.testsuite.server.testcase4_1_2._;
import sandbox.testsuite.server.testcase4_1_3._;
import sandbox.testsuite.server.testcase4_1_4._;
import sandbox.testsuite.server.testcase4_1_5._;
import sandbox.testsuite.server.testcase4_1_6._;
import sandbox.testsuite.server.testcase4_1_7._;
import sandbox.testsuite.server.testcase4_1_8._;
import sandbox.testsuite.server.testcase4_2_1._;
import sandbox.testsuite.server.testcase4_2_2._;
import sandbox.testsuite.server.testcase4_2_3._;
import sandbox.testsuite.server.testcase4_2_4._;
import sandbox.testsuite.server.testcase4_2_5._;
import sandbox.testsuite.server.testcase4_2_6._;
import sandbox.testsuite.common._;

/**
 * When TestSuite receives this, it logs it and calls shutdown(1), so the whole run ends with exit
 * status 1 and no later test case runs.
 */
case object FAILED

/**
 * When TestSuite receives this, it stops the running test case and starts the next one, or exits
 * with status 0 after the last.
 */
case object FINISHED

/**
 * TestSuite's receive has no case for this object, so it falls through to the catch-all branch and
 * is only logged at debug level.
 */
case object TIMEOUT

/**
 * The name serves two purposes: it is compared against usedTestCases, and it becomes the child
 * actor's name when the test case is started.
 */
case class Container(props: Props, name: String)

/**
 * Holds the connection actor that sent the request, so the test case can reply on that same
 * connection.
 */
case class ReqCont(request: HttpRequest, handler: ActorRef)

object TestSuite {

  /**
   * An empty args array means the test case list comes from ConfigWrapper instead.
   */
  def props(args: Array[String]) = Props(classOf[TestSuite], args)

}

class TestSuite(args: Array[String]) extends Actor with ActorLogging {

  /**
   * Both refs are passed into the Props of every test case below; requestRef gets the remote
   * endpoint and responseRef gets the local one.
   */
  val requestRef = context actorOf (Request.props(self, ConfigWrapper.remoteHost, ConfigWrapper.remotePort), "request")
  val responseRef = context actorOf (Response.props(self, ConfigWrapper.localHost, ConfigWrapper.localPort), "response")
  val configStoreRef = context actorOf (ConfigStore.props(), "configStore")

  log.info(s"*** Run testCases on host:${ConfigWrapper.remoteHost} with id:${ConfigWrapper.remoteId} ***")
  log.info(ConfigWrapper.toString)

  /**
   * Command-line names override the configured list completely; they are not merged with it.
   */
  val usedTestCases: java.util.List[String] = if (args.isEmpty) {
    log.info("!!! args.isEmpty")
    ConfigWrapper.usedTestCases
  } else {
    log.info("!!! args = " + args.mkString(", "))
    seqAsJavaList(args.toList)
  }

  /**
   * All Props are built here, but a test case actor is created only when its turn comes in the
   * run.
   */
  val availableTestCases = List(
    Container(TestCase_3_1_1.props(self, requestRef, responseRef), "TestCase_3_1_1"),
    Container(TestCase_3_1_2.props(self, requestRef, responseRef), "TestCase_3_1_2"),
    Container(TestCase_3_1_3.props(self, requestRef, responseRef), "TestCase_3_1_3"),
    Container(TestCase_3_1_4.props(self, requestRef, responseRef), "TestCase_3_1_4"),
    Container(TestCase_3_1_5.props(self, requestRef, responseRef), "TestCase_3_1_5"),
    Container(TestCase_3_1_6.props(self, requestRef, responseRef), "TestCase_3_1_6"),
    Container(TestCase_3_1_7.props(self, requestRef, responseRef), "TestCase_3_1_7"),
    Container(TestCase_3_1_8.props(self, requestRef, responseRef), "TestCase_3_1_8"),
    Container(TestCase_3_1_9.props(self, requestRef, responseRef), "TestCase_3_1_9"),
    Container(TestCase_3_1_10.props(self, requestRef, responseRef), "TestCase_3_1_10"),
    Container(TestCase_3_1_11.props(self, requestRef, responseRef), "TestCase_3_1_11"),
    Container(TestCase_3_1_12.props(self, requestRef, responseRef), "TestCase_3_1_12"),
    Container(TestCase_3_2_1.props(self, requestRef, responseRef), "TestCase_3_2_1"),
    Container(TestCase_3_2_2.props(self, requestRef, responseRef), "TestCase_3_2_2"),
    Container(TestCase_3_2_3.props(self, requestRef, responseRef), "TestCase_3_2_3"),
    Container(TestCase_3_2_4.props(self, requestRef, responseRef), "TestCase_3_2_4"),
    Container(TestCase_3_2_5.props(self, requestRef, responseRef), "TestCase_3_2_5"),
    Container(TestCase_3_2_6.props(self, requestRef, responseRef), "TestCase_3_2_6"),
    Container(TestCase_3_2_7.props(self, requestRef, responseRef), "TestCase_3_2_7"),
    Container(TestCase_3_2_8.props(self, requestRef, responseRef), "TestCase_3_2_8"),
    Container(TestCase_3_2_9.props(self, requestRef, responseRef), "TestCase_3_2_9"),
    Container(TestCase_3_3_1.props(self, requestRef, responseRef), "TestCase_3_3_1"),
    Container(TestCase_3_3_2.props(self, requestRef, responseRef), "TestCase_3_3_2"),
    Container(TestCase_3_3_3.props(self, requestRef, responseRef), "TestCase_3_3_3"),
    Container(TestCase_3_3_4.props(self, requestRef, responseRef), "TestCase_3_3_4"),
    Container(TestCase_3_3_5.props(self, requestRef, responseRef), "TestCase_3_3_5"),
    Container(TestCase_100.props(self, requestRef, responseRef), "TestCase_100"),
    Container(TestCase_4_1_1.props(self, requestRef, responseRef), "TestCase_4_1_1"),
    Container(TestCase_4_1_2.props(self, requestRef, responseRef), "TestCase_4_1_2"),
    Container(TestCase_4_1_3.props(self, requestRef, responseRef), "TestCase_4_1_3"),
    Container(TestCase_4_1_4.props(self, requestRef, responseRef), "TestCase_4_1_4"),
    Container(TestCase_4_1_5.props(self, requestRef, responseRef), "TestCase_4_1_5"),
    Container(TestCase_4_1_6.props(self, requestRef, responseRef), "TestCase_4_1_6"),
    Container(TestCase_4_1_7.props(self, requestRef, responseRef), "TestCase_4_1_7"),
    Container(TestCase_4_1_8.props(self, requestRef, responseRef), "TestCase_4_1_8"),
    Container(TestCase_4_2_1.props(self, requestRef, responseRef), "TestCase_4_2_1"),
    Container(TestCase_4_2_2.props(self, requestRef, responseRef), "TestCase_4_2_2"),
    Container(TestCase_4_2_3.props(self, requestRef, responseRef), "TestCase_4_2_3"),
    Container(TestCase_4_2_4.props(self, requestRef, responseRef), "TestCase_4_2_4"),
    Container(TestCase_4_2_5.props(self, requestRef, responseRef), "TestCase_4_2_5"),
    Container(TestCase_4_2_6.props(self, requestRef, responseRef), "TestCase_4_2_6"),
    Container(TestCase_200.props(self, requestRef, responseRef), "TestCase_200"))

  /**
   * The run order follows availableTestCases, not usedTestCases. Names are matched exactly,
   * unknown names are dropped, and a name listed twice still runs once.
   */
  val testCases = for {
    testCase <- availableTestCases
    if (usedTestCases contains testCase.name)
  } yield testCase

  /**
   * The 500 ms sleep blocks the actor's thread. System exit then ends the JVM with the given
   * status, even if the actor system's shutdown has not finished.
   */
  def shutdown(result: Int) = {
    log.info("SHUTDOWN")
    Thread.sleep(500)
    context stop self
    context.system shutdown ()
    System exit result
  }

  /**
   * Position of the running test case in testCases. If no names matched, testCases(0) below throws
   * while the actor is being constructed, so it never starts.
   */
  var index = 0
  var testCase = context actorOf (testCases(index).props, testCases(index).name)

  def receive: Receive = {

    case FAILED => {
      log.info("FAILED")
      shutdown(1)
    }

    case FINISHED => {
      // The sleep blocks this actor, so forwarded requests and responses wait until it returns.
      log.info(s"FINISHED ${testCases(index).name} successfully")
      Thread.sleep(500)

      // stop old one
      context stop testCase

      // With three test cases, index moves 0→1→2. At 2 the check 2 < 2 is false, so shutdown(0)
      // runs.
      if (index < testCases.length - 1) {
        index = index + 1

        //create next one
        testCase = context actorOf (testCases(index).props, testCases(index).name)
      } else {
        shutdown(0)
      }
    }

    // Registering self makes this actor the handler for requests on the new connection. They then
    // reach the POST case below.
    case _: Connected =>
      sender ! Http.Register(self)

    // POSTs on the configured local path go to the running test case
    case request @ HttpRequest(POST, Path(ConfigWrapper.localPath), _, _, _) =>
      // sender here is the connection actor. It travels inside ReqCont so that the test case, not
      // TestSuite, answers the request.
      testCase ! ReqCont(request, sender)

    // Any HttpResponse goes to the current test case, whoever sent it.
    case response: HttpResponse =>
      testCase ! response

    // TIMEOUT, non-POST requests and POSTs to other paths end up here. They are logged at debug
    // level and get no reply.
    case o =>
      log.debug(s"Unhandled message: $o")

  }

}
