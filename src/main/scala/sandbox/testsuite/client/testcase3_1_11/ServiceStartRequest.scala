/*
 * A client test step actor that sends one ServiceStartRequest, with the given messageId, from its
 * constructor and then waits for the reply. It passes only if the HTTP reply is rejected, and it
 * fails on any other reply or on TIMEOUT. Meanwhile, POST requests to localPath get the default
 * response.
 */
package sandbox.testsuite.client.testcase3_1_11

import akka.actor.{ActorRef, Props}
import galleza.ObjectFactory._
import sandbox.testsuite._
import spray.http.Uri.Path
import spray.http._

object ServiceStartRequest {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int) =
    Props(classOf[ServiceStartRequest], testCase, request, messageId)
}

class ServiceStartRequest(testCase: ActorRef, request: ActorRef, messageId: Int) extends TestStep(testCase, request) with ClientTestStep {
  /**
   * Must stay above the send below, because vals initialize in declaration order and objectType
   * would otherwise still be null.
   */
  val objectType = getType

  // Send ServiceStartRequest
  sendRequest(createServiceStartRequest(localId, remoteId, messageId, createTimeStamp,
    objectType, objectId))

  override def receive = {

    // Timeout
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    case response: HttpResponse =>
      if (isRejected(response)) {
        finished
      } else {
        failed()
      }

    case cont@ReqCont(HttpRequest(HttpMethods.POST, Path(path), headers, entity, protocol), from)
      if (path == localPath) =>
      defaultResponse(cont)

    // Unhandled
    case m =>
      log.debug("Unhandled message: " + m)
  }
}
