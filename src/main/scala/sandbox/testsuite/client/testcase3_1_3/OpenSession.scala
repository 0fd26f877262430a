/*
 * A test step that expects an open-session request to be refused. The request carries fakeRemoteId
 * instead of remoteId and is sent from the constructor. receive passes on a rejected response,
 * fails on any other response or on TIMEOUT, and answers POSTs to localPath with the default
 * reply.
 */
package sandbox.testsuite.client.testcase3_1_3

import akka.actor.{ Props, ActorRef }
import galleza.ObjectFactory._
import sandbox.testsuite._
import spray.http.{ HttpRequest, HttpResponse }
import spray.http.HttpMethods._
import spray.http.Uri.Path

object OpenSession {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int): Props =
    Props(classOf[OpenSession], testCase, request, messageId)
}

/**
 * Try to open session with unknown destinationId.
 */
class OpenSession(testCase: ActorRef, request: ActorRef, messageId: Int)
    extends TestStep(testCase, request) with ClientTestStep {

  sendRequest(createOpenSession(
    localId, fakeRemoteId, messageId, createTimeStamp()
  ))

  override def receive: Receive = {
    case TIMEOUT ⇒
      log.info("TIMEOUT")
      failed() // No (rejection) response received...

    case response: HttpResponse ⇒
      if (isRejected(response)) finished()
      else failed()

    case cont @ ReqCont(HttpRequest(POST, Path(`localPath`), _, _, _), _) ⇒
      defaultResponse(cont)

    // Any other message is only logged, so the step keeps waiting.
    case m ⇒ log.debug("Unhandled message: " + m)
  }

}
