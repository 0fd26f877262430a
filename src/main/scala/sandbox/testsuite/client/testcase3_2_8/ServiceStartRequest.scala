/*
 * An actor test step sends a service-start SOAP request for its object as soon as it is built,
 * then waits for three signals. These are an accepted HTTP reply, a service response whose
 * requestState equals testState, and a status update (or a serverResponse case that stands in for
 * one). POSTs to the local path are answered according to serverResponse. The step finishes when
 * all three flags are set and fails on timeout, a refused reply or a mismatched state.
 */
package sandbox.testsuite.client.testcase3_2_8

import akka.actor.{ActorRef, Props}
import galleza.{ObjectFactory, SoapRequest}
import sandbox.testsuite.{ClientTestStep, ReqCont, TIMEOUT, TestStep}
import spray.http.HttpMethods.POST
import spray.http.Uri.Path
import spray.http.{HttpRequest, HttpResponse}

object ServiceStartRequest {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int, testState: String, serverResponse: String) =
    Props(classOf[ServiceStartRequest],  testCase, request, messageId, testState, serverResponse)
}

class ServiceStartRequest(testCase: ActorRef, request : ActorRef, messageId: Int, testState: String, serverResponse: String) extends TestStep(testCase, request) with ClientTestStep {

  val objectType = getType

  sendRequest(
    ObjectFactory.createServiceStartRequest(localId, remoteId, messageId, ObjectFactory.createTimeStamp(), objectType, objectId)
  )

  var receivedAcknowledge = false
  var receivedServiceResponse = false
  var receivedStatusUpdate = false

  /**
   * Called after every flag change, so the three signals may arrive in any order and finished()
   * runs only once the last one is in.
   */
  def sendFinishedWhenReady() = {
    if(receivedAcknowledge && receivedServiceResponse && receivedStatusUpdate) {
      finished()
    }
  }

  override def receive: Receive = {

    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    // The HTTP reply to the start request sent in the constructor.
    case response: HttpResponse =>
      receivedAcknowledge = true
      if(isAccepted(response)) {
        sendFinishedWhenReady()
      } else {
        failed()
      }

    // Only POSTs to localPath are handled here; anything else falls through to the debug log.
    case reqCont @ ReqCont(r @ HttpRequest(POST, Path(p), _, _, _), _) if p == localPath =>
      val request = r
      val soapRequest = new SoapRequest(log, request)
      if(soapRequest.isServiceResponse) {
        //according to the serverResponse, the ACCEPTED, FAILURE or REJECTED message is sent; on TIMEOUT nothing is sent.
        serverResponse match {
          case "ACCEPTED" => defaultResponse(reqCont)
          case "FAILURE" => receivedStatusUpdate = true;
            failureResponse(reqCont)
          case "TIMEOUT" => receivedStatusUpdate = true
          case "REJECTED" => rejectedResponse(reqCont)
        }
        val requestState = (soapRequest.xml \\ "body" \ "requestState").text
        if(requestState == testState) {
          receivedServiceResponse = true
          //The REJECTED service response gets no status update
          if(testState == "REJECTED") receivedStatusUpdate = true
          sendFinishedWhenReady
        } else {
          failed()
        }
      } else if(soapRequest.isStatusUpdate) {
        defaultResponse(reqCont)
        // Every status update gets a reply, but only an UNAVAILABLE-to-ACTIVE update for this
        // object sets the flag.
        if(soapRequest.contains("ServiceStatusUpdate", objectType, objectId, "UNAVAILABLE", "ACTIVE")) {
          receivedStatusUpdate = true
          sendFinishedWhenReady()
        }
      }

    case m => log debug s"Unhandled message: $m"
  }
}
