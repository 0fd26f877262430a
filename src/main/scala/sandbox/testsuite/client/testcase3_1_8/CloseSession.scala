/*
 * Test step that sends a close-session message stamped with the current time and passes only when
 * isRejected judges the peer's HTTP response a rejection; a timeout or any other response fails
 * it.
 */
package sandbox.testsuite.client.testcase3_1_8

import akka.actor.{Props, ActorRef}
import galleza.ObjectFactory
import sandbox.testsuite._
import spray.http.{Uri, HttpMethods, HttpRequest, HttpResponse}

object CloseSession {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int) = Props(classOf[CloseSession], testCase, request, messageId)
}

class CloseSession(testCase: ActorRef, request: ActorRef, messageId: Int)
  extends TestStep(testCase, request) with ClientTestStep {

  override def receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    case response: HttpResponse =>
      if (isRejected(response)) finished()
      else failed()

    // POSTs that the peer sends to localPath during the step get the default reply instead of
    // falling through to the catch-all below.
    case cont @ ReqCont(HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), _, _, _), _) => defaultResponse(cont)

    case msg => log.debug(s"Unhandled message: $msg")
  }

  // Runs in the constructor, so the request goes out as soon as the actor is created.
  sendRequest(ObjectFactory.createCloseSession(localId, remoteId, messageId, ObjectFactory.createTimeStamp()))

}
