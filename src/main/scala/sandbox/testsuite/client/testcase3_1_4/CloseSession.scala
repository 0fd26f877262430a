/*
 * Test step actor that sends a CloseSession request with localId, remoteId and messageId as soon
 * as it is constructed. It passes only if the reply is rejected. A rejected HttpResponse calls
 * finished(), and any other response or a TIMEOUT calls failed(). POST requests arriving on
 * localPath get defaultResponse, and all other messages are only logged.
 */
package sandbox.testsuite.client.testcase3_1_4

import akka.actor.{Props, ActorRef}
import sandbox.testsuite.ClientTestStep
import spray.http.Uri.Path
import spray.http._
import galleza.ObjectFactory
import sandbox.testsuite.{ReqCont, TIMEOUT, TestStep}

object CloseSession {
  // constructor Props
  def props(testCase: ActorRef, request: ActorRef, messageId: Int): Props =
    Props(classOf[CloseSession], testCase, request, messageId)
}

class CloseSession (testCase: ActorRef, request: ActorRef, messageId: Int)
  extends TestStep(testCase, request) with ClientTestStep {

  override def receive: Receive = {

    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    // Rejection is the expected result here, so an accepted reply counts as a failure.
    case response: HttpResponse =>
      if(isRejected(response)){
        finished()
      } else {
        failed()
      }

    // incoming requests
    case cont @ ReqCont(HttpRequest(HttpMethods.POST, Path(`localPath`), _, _, _), _) =>
      defaultResponse(cont)

    case msg =>
      log.debug(s"Unhandled message: $msg")
  }

  // send a CloseSession request
  sendRequest(ObjectFactory.createCloseSession(localId, remoteId, messageId, ObjectFactory.createTimeStamp))
}
