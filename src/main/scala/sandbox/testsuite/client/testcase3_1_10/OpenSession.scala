/*
 * Actor test step that sends an open-session message when it is constructed and judges the reply
 * by its reported state. A response whose state matches testState finishes the step; a different
 * state or a TIMEOUT fails it.
 */
package sandbox.testsuite.client.testcase3_1_10

import akka.actor._
import galleza.ObjectFactory
import sandbox.testsuite._
import spray.http.HttpMethods._
import spray.http._

object OpenSession {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int, testState: String): Props = Props(classOf[OpenSession], testCase, request, messageId, testState)
}

class OpenSession(testCase: ActorRef, request: ActorRef, messageId: Int, testState: String) extends TestStep(testCase, request) with ClientTestStep {
  sendRequest(ObjectFactory.createOpenSession(localId, remoteId, messageId, ObjectFactory.createTimeStamp))

  override def receive: Receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    case response: HttpResponse =>
      // Check the reported state
      if (isState(response, testState)) {
        finished()
      } else {
        failed()
      }

    // POST requests to localPath that arrive while the step is running go to defaultResponse
    // instead of being dropped.
    case reqCont @ ReqCont(HttpRequest(POST, Uri.Path(`localPath`), headers, entity, protocol), handler) =>
      defaultResponse(reqCont)

    case msg =>
      log.debug(s"Unhandled message: $msg")
  }
}
