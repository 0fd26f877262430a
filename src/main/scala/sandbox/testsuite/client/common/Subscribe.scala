/*
 * Runs a client test step that sends a Subscribe request when the actor is built, then waits for
 * an accepted HTTP response, a configuration update listing objectId under the service type, and a
 * status update showing AVAILABLE and INACTIVE. Inbound POSTs to localPath get a default response
 * first. The step finishes once all three flags are set; a timeout, a rejected response or a
 * mismatching update fails it.
 */
package sandbox.testsuite.client.common

import akka.actor.{ActorRef, Props}
import galleza.{ObjectFactory, SoapRequest}
import spray.http.{HttpMethods, HttpRequest, HttpResponse, Uri}

import sandbox.testsuite.{ClientTestStep, ReqCont, TIMEOUT, TestStep}

object Subscribe {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int): Props =
    Props(classOf[Subscribe], testCase, request, messageId)
}

class Subscribe(testCase: ActorRef, request: ActorRef, messageId: Int)
      extends TestStep(testCase, request) with ClientTestStep {

  // Runs in the constructor, so the request goes out before any message is handled.
  sendRequest(ObjectFactory.createSubscribe(localId, remoteId, messageId, ObjectFactory.createTimeStamp))

  var receivedAcknowledge = false
  var receivedConfigurationUpdate = false
  var receivedStatusUpdate = false
  var serviceType: String = _

  def sendFinishedWhenReady(): Unit = {
    if (receivedAcknowledge && receivedConfigurationUpdate && receivedStatusUpdate) {
      finished()
    }
  }

  override def receive: Receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    case response: HttpResponse =>
      receivedAcknowledge = true
      if (isAccepted(response)) {
        sendFinishedWhenReady()
      }
      else
        failed()

    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Uri.Path(path), _, _, _), _)
      if localPath == path
        =>
      val soapRequest = new SoapRequest(log, request)
      // Replies before checking, so the peer gets an answer even when the step then fails.
      defaultResponse(cont)
      if (soapRequest.isConfigurationUpdate) {
        setConfig(soapRequest.xml)
        // Kept because the later status-update check reuses this type.
        serviceType = getType
        if (soapRequest.contains("ServiceConfiguration", serviceType, objectId)) {
          receivedConfigurationUpdate = true
          sendFinishedWhenReady()
        }
        else
          failed(objectId + " not in ServiceConfiguration")
      }
      else if (soapRequest.isStatusUpdate) {
        if (soapRequest.contains("ServiceStatusUpdate", serviceType, objectId, "AVAILABLE", "INACTIVE")) {
          receivedStatusUpdate = true
          // A matching status update that arrives before the configuration update still fails the
          // step.
          if (receivedConfigurationUpdate)
            sendFinishedWhenReady()
          else
            failed()
        }
        else
          failed("No " + objectId + " in StatusUpdate or UNAVAILABLE or ACTIVE")
      }

    case unhandled => log.debug("Unhandled message: " + unhandled)
  }
}
