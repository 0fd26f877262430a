/*
 * Akka test step that sends a CloseSession request as soon as it is constructed, built from the
 * local and remote ids, the given message id and a timestamp. A rejection reply finishes the step,
 * while an accepted reply or a timeout fails it. Peer POST requests to the local path get a
 * default response while the step waits.
 */
package sandbox.testsuite.client.testcase3_1_11

import akka.actor.{ActorRef, Props}
import galleza.ObjectFactory._
import sandbox.testsuite._
import spray.http.Uri.Path
import spray.http._

object CloseSession {
  /**
   * Props is built reflectively with classOf, so the arguments must match the constructor's
   * parameter order.
   */
  def props(testCase: ActorRef, request: ActorRef, messageId: Int) =
    Props(classOf[CloseSession], testCase, request, messageId)
}

class CloseSession(testCase: ActorRef, request: ActorRef, messageId: Int) extends TestStep(testCase, request) with ClientTestStep {
  // Send CloseSession
  sendRequest(createCloseSession(localId, remoteId, messageId, createTimeStamp))

  override def receive = {

    // Timeout
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    // Response
    case response: HttpResponse =>
      // Only a rejection passes; an accepted close means the peer ignored the bad session.
      if (isRejected(response)) {
        finished
      } else {
        failed()
      }

    // Request
    case cont@ReqCont(HttpRequest(HttpMethods.POST, Path(path), headers, entity, protocol), from) if (path == localPath) =>
      defaultResponse(cont)

    // Unhandled
    case m =>
      log.debug("Unhandled message: " + m)
  }
}
