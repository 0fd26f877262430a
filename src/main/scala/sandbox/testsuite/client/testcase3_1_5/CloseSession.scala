/*
 * Checks that a CloseSession request is rejected. The step sends the request, passes only when the
 * reply counts as rejected, and fails on any other reply or on TIMEOUT.
 */
package sandbox.testsuite.client.testcase3_1_5

import akka.actor.{Props, ActorRef}
import galleza.ObjectFactory
import sandbox.testsuite.ClientTestStep
import sandbox.testsuite.{TestStep, ReqCont, TIMEOUT}
import spray.http.Uri.Path
import spray.http.{HttpMethods, HttpRequest, HttpResponse}

object CloseSession {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int) = Props(classOf[CloseSession], testCase, request, messageId)
}

class CloseSession(testCase: ActorRef, request: ActorRef, messageId: Int) extends TestStep(testCase, request) with ClientTestStep {

  override def receive = {

    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()
    case response: HttpResponse =>
      if (isRejected(response))
        finished
      else
        failed()

    // While the step waits, POSTs arriving at localPath get the default reply, and any other
    // message is only logged at debug.
    case cont @ ReqCont(HttpRequest(HttpMethods.POST, Path(`localPath`), _, _, _), _) =>
      defaultResponse(cont)
    case msg =>
      log.debug(s"Unhandled message: $msg")
  }

  // This runs in the constructor, so the request goes out when the actor starts, carrying the
  // local and remote ids, the given message id and a fresh timestamp.
  sendRequest(
    ObjectFactory.createCloseSession(
      localId,
      remoteId,
      messageId,
      ObjectFactory.createTimeStamp))
}
