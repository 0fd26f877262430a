/*
 * Runs one client test step as an actor: on construction it sends a service start request for the
 * service "UNKNOWN", then waits for three events, which may arrive in any order: the HTTP reply,
 * an incoming service response and a service status update. Each event sets its own flag, and
 * sendFinishedWhenReady reports completion only once all three are set. A timeout, a reply that is
 * not accepted or a service response with a different requestState fails the step.
 */
package sandbox.testsuite.client.testcase3_2_6

import akka.actor._

import spray.http.HttpMethods._
import spray.http.HttpRequest
import spray.http.HttpResponse
import spray.http.Uri.Path

import sandbox.testsuite._

import galleza.ObjectFactory._
import galleza.SoapRequest

/**
 * Implements test step: Service Start Request (with unknown service requested).
 * Passes once the request is accepted and a service response with the expected request state
 * has arrived, plus a service status update ("UNAVAILABLE", "ACTIVE") unless the expected
 * state is "REJECTED". Fails otherwise.
 */

object ServiceStartRequest {
  def props(testCase: ActorRef,
    request: ActorRef,
    messageId: Int,
    testState: String): Props =
    Props(classOf[ServiceStartRequest], testCase, request, messageId, testState)
}

class ServiceStartRequest(testCase: ActorRef,
  request: ActorRef,
  messageId: Int,
  testState: String)
  extends TestStep(testCase, request) with ClientTestStep {

  val objectType = getType

  // Sent in the constructor, so the request goes out as soon as the actor is created.
  sendRequest(createServiceStartRequest(localId, remoteId, messageId, createTimeStamp, objectType, "UNKNOWN"))

  var receivedAcknowledge = false
  var receivedServiceResponse = false
  var receivedStatusUpdate = false

  override def receive = {

    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    case response: HttpResponse =>
      receivedAcknowledge = true
      if (isAccepted(response)) {
        sendFinishedWhenReady
      } else {
        failed()
      }

    // Only POSTs to localPath are inspected here; anything else falls through to the catch-all
    // case.
    case reqCont @ ReqCont(httpRequest @ HttpRequest(POST, Path(p), _, _, _), _) if localPath == p =>
      val request = new SoapRequest(log, httpRequest)
      // Each matching request is answered with the default response before its content is checked.
      defaultResponse(reqCont)

      if (request.isServiceResponse) {
        val requestState = (request.xml \\ "body" \ "requestState").text
        if (requestState == testState) {
          receivedServiceResponse = true
          // With "REJECTED" the status flag is set here, so an earlier accepted reply plus this
          // response are enough to finish.
          if (testState == "REJECTED") { // no StatusUpdate expected
            receivedStatusUpdate = true
          }
          sendFinishedWhenReady
        } else {
          failed()
        }
      } else if (request.isStatusUpdate) {
        // Status updates that don't match are ignored rather than failing the step.
        if (request.contains("ServiceStatusUpdate", objectType, objectId, "UNAVAILABLE", "ACTIVE")) {
          receivedStatusUpdate = true
          sendFinishedWhenReady
        }
      }

    case msg => log.debug(s"Unhandled message: $msg")
  }

  def sendFinishedWhenReady() = {
    // Called after each flag is set, so whichever event arrives last triggers finished.
    if (receivedAcknowledge && receivedServiceResponse && receivedStatusUpdate) {
      finished
    }
  }
}
