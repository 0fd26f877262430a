/*
 * Actor test step that sends a close-session message as soon as it is constructed. It finishes
 * only when the HTTP response reports the state passed in as testState, and fails on any other
 * state or a TIMEOUT.
 */
package sandbox.testsuite.client.testcase3_1_10

import akka.actor._
import galleza.ObjectFactory
import sandbox.testsuite._
import spray.http.HttpMethods._
import spray.http._

object CloseSession {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int, testState: String): Props = Props(classOf[CloseSession], testCase, request, messageId, testState)
}

class CloseSession(testCase: ActorRef, request: ActorRef, messageId: Int, testState: String) extends TestStep(testCase, request) with ClientTestStep {
  sendRequest(ObjectFactory.createCloseSession(localId, remoteId, messageId, ObjectFactory.createTimeStamp))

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

    case reqCont @ ReqCont(HttpRequest(POST, Uri.Path(`localPath`), headers, entity, protocol), handler) =>
      defaultResponse(reqCont)

    // Anything else is only logged at debug level, and the step keeps waiting.
    case msg =>
      log.debug(s"Unhandled message: $msg")
  }
}
