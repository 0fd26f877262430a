/*
 * A test step that expects a close-session request to be refused. The constructor sends the
 * request at once, and receive passes on a rejected reply but fails on any other reply or on
 * TIMEOUT.
 */
package sandbox.testsuite.client.testcase3_1_3

import akka.actor.{ Props, ActorRef }
import galleza.ObjectFactory._
import sandbox.testsuite._
import spray.http.{ HttpRequest, HttpResponse }
import spray.http.HttpMethods._
import spray.http.Uri.Path

object CloseSession {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int): Props =
    Props(classOf[CloseSession], testCase, request, messageId)
}

/**
 * Try to close session; the request is expected to be rejected.
 */
class CloseSession(testCase: ActorRef, request: ActorRef, messageId: Int)
    extends TestStep(testCase, request) with ClientTestStep {

  sendRequest(createCloseSession(
    localId, remoteId, messageId, createTimeStamp()
  ))

  override def receive: Receive = {
    case TIMEOUT ⇒
      log.info("TIMEOUT")
      failed() // No (rejection) response received...

    case response: HttpResponse ⇒
      if (isRejected(response)) finished()
      else failed()

    // POSTs whose path equals localPath get the default reply, so the peer's own calls are
    // answered while the step waits.
    case cont @ ReqCont(HttpRequest(POST, Path(`localPath`), _, _, _), _) ⇒
      defaultResponse(cont)

    case m ⇒ log.debug("Unhandled message: " + m)
  }

}
