/*
 * Runs one client test step that sends a ServiceStartRequest as soon as the actor is built, then
 * waits for three results before passing: an accepted HTTP reply to that request, a service
 * response whose requestState equals testState, and a status update. The three flags are shared
 * between the receive cases and checked together by sendFinishedWhenReady, so they may arrive in
 * any order. SOAP posts to localPath are answered as serverResponse says, and a timeout, a
 * non-accepted reply or a wrong requestState fails the step.
 */
package sandbox.testsuite.client.testcase3_2_7

import akka.actor.{ActorRef, Props}
import galleza.{ObjectFactory, SoapRequest}
import sandbox.testsuite.{ClientTestStep, ReqCont, TIMEOUT, TestStep}
import spray.http.{HttpMethods, HttpResponse, Uri}

object ServiceStartRequest {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int, testState: String, serverResponse: String) =
    Props(classOf[ServiceStartRequest], testCase, request, messageId: Int, testState: String, serverResponse: String)
}

class ServiceStartRequest(testCase: ActorRef,
                          request: ActorRef,
                          messageId: Int,
                          testState: String,
                          serverResponse: String) extends TestStep(testCase, request) with ClientTestStep {

  val objectType: String = getType

  sendRequest(ObjectFactory.createServiceStartRequest(localId, remoteId, messageId, ObjectFactory.createTimeStamp, objectType, objectId))

  var receivedAcknowledge: Boolean = false
  var receivedServiceResponse: Boolean = false
  var receivedStatusUpdate: Boolean = false

  /**
   * Each case calls this right after setting its flag, so the step finishes on whichever of the
   * three arrives last.
   */
  def sendFinishedWhenReady(): Unit = {
    if (receivedAcknowledge && receivedServiceResponse && receivedStatusUpdate) {
      finished()
    }
  }

  override def receive = {

    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    case response: HttpResponse =>
      receivedAcknowledge = true
      if (isAccepted(response)) {
        sendFinishedWhenReady()
      } else {
        failed()
      }

    // Only POSTs to this step's localPath are handled here; anything else falls through to the
    // catch-all and is just logged.
    case cont @ ReqCont(request, _) if request != null && request.method == HttpMethods.POST && Uri.Path.unapply(request.uri).contains(localPath) =>
      val soapRequest = new SoapRequest(log, request)

      if (soapRequest.isServiceResponse) {

        // answer the service response as configured for this step
        serverResponse match {
          case "ACCEPTED" =>
            defaultResponse(cont)
          case "FAILURE" =>
            // A FAILURE answer also counts as the status update, so the step can finish without a
            // ServiceStatusUpdate.
            receivedStatusUpdate = true
            failureResponse(cont)
          case "REJECTED" =>
            rejectedResponse(cont)
        }

        val requestState = (soapRequest.xml \\ "body" \ "requestState").text

        if (requestState == testState) {
          receivedServiceResponse = true
          // When REJECTED is expected, the status update is marked as received here, so only the
          // HTTP reply and this response are needed.
          if(testState == "REJECTED") {
            receivedStatusUpdate = true
          }
          sendFinishedWhenReady()
        } else {
          failed()
        }

      } else if (soapRequest.isStatusUpdate) {
        defaultResponse(cont)

        // Every status update is acknowledged, but only a change from UNAVAILABLE to ACTIVE for
        // this object counts.
        if (soapRequest.contains("ServiceStatusUpdate", objectType, objectId, "UNAVAILABLE", "ACTIVE")) {
          receivedStatusUpdate = true
          sendFinishedWhenReady()
        }
      }

    case msg => log.debug(s"Unhandled message: $msg")
  }

}
