/*
 * A client test step actor that answers SOAP POSTs to localPath and finishes once a
 * ServiceStatusUpdate names this object's type and id with AVAILABLE and INACTIVE; TIMEOUT fails
 * it.
 */
package sandbox.testsuite.client.common

import akka.actor.{Props, ActorRef}
import galleza.SoapRequest
import sandbox.testsuite.{ReqCont, TIMEOUT, ClientTestStep, TestStep}
import spray.http.{Uri, HttpMethods, HttpRequest}

object StatusUpdate{
  def props(testCase: ActorRef, objectId: String): Props = Props(classOf[StatusUpdate], testCase, objectId)
}
class StatusUpdate(testCase: ActorRef, objectId: String)
  extends TestStep(testCase, null) with ClientTestStep {
  val objectType = getType

  override def receive: Receive = {
    case TIMEOUT ⇒
      log.info("TIMEOUT")
      failed()

    // The backticks make localPath a value to compare against, not a new binding, so only POSTs to
    // exactly that path match.
    case cont@ReqCont(request@HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), headers, entity, protocol), originalSender) ⇒
      val soapRequest = new SoapRequest(log, request)

      // The reply goes out before any check, so every matching request is answered.
      defaultResponse(cont)
      // A status update that lacks these values is answered but ignored, so the step keeps waiting
      // until TIMEOUT.
      if (soapRequest.isStatusUpdate) {
        if (soapRequest.contains("ServiceStatusUpdate", objectType, objectId, "AVAILABLE", "INACTIVE")) {
          finished()
        }
      }

    // Other methods or paths land here and are only logged.
    case x =>
      log.debug(s"Unhandled message: $x")
  }
}
