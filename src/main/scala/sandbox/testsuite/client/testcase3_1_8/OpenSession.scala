/*
 * Test step that sends an open-session message stamped with a future time and passes only when
 * isFailure judges the peer's HTTP response a failure; a timeout or any other response fails it.
 */
package sandbox.testsuite.client.testcase3_1_8

import akka.actor.{Props, ActorRef}
import galleza.ObjectFactory
import sandbox.testsuite._
import spray.http.{Uri, HttpMethods, HttpRequest, HttpResponse}

object OpenSession {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int) = Props(classOf[OpenSession], testCase, request, messageId)
}

class OpenSession(testCase: ActorRef, request: ActorRef, messageId: Int)
  extends TestStep(testCase, request) with ClientTestStep {

  override def receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    case response: HttpResponse =>
      if (isFailure(response)) finished()
      else failed()

    // POSTs that the peer sends to localPath during the step get the default reply instead of
    // falling through to the catch-all below.
    case cont @ ReqCont(HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), _, _, _), _) => defaultResponse(cont)

    case msg => log.debug(s"Unhandled message: $msg")
  }

  // Runs in the constructor, so the request goes out as soon as the actor is created.
  sendRequest(ObjectFactory.createOpenSession(localId, remoteId, messageId, ObjectFactory.createFutureTimeStamp()))

}
