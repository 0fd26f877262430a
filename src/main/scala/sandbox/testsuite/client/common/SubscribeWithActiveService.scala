/*
 * Runs the same subscribe step for the ACTIVE case. It sends Subscribe from the constructor and
 * then collects three events in flags: the HTTP acknowledgement, a configuration update, and a
 * status update. Whichever event sets the last flag calls finished(). Each inbound POST on
 * localPath is answered with defaultResponse before it is inspected. The configuration update must
 * arrive before the status update, because it sets serviceType, which the status check then uses.
 */
package sandbox.testsuite.client.common

import akka.actor.{ActorRef, Props}
import galleza.{ObjectFactory, SoapRequest}
import spray.http.{HttpMethods, HttpRequest, HttpResponse, Uri}

import sandbox.testsuite.{ClientTestStep, ReqCont, TIMEOUT, TestStep}

object SubscribeWithActiveService {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int): Props =
    Props(classOf[SubscribeWithActiveService], testCase, request, messageId)
}

// Like Subscribe, but expects the service status update to report ACTIVE.
class SubscribeWithActiveService(testCase: ActorRef, request: ActorRef, messageId: Int)
      extends TestStep(testCase, request) with ClientTestStep {

  sendRequest(ObjectFactory.createSubscribe(localId, remoteId, messageId, ObjectFactory.createTimeStamp))

  var receivedAcknowledge = false
  var receivedConfigurationUpdate = false
  var receivedStatusUpdate = false
  var serviceType: String = _

  /**
   * Called after each event; it finishes only when all three flags hold, so no event order other
   * than this can end the step early.
   */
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
      // Set even for a rejected response, but in that case failed() is called instead of the
      // readiness check.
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
      defaultResponse(cont)
      if (soapRequest.isConfigurationUpdate) {
        setConfig(soapRequest.xml)
        serviceType = getType
        if (soapRequest.contains("ServiceConfiguration", serviceType, objectId)) {
          receivedConfigurationUpdate = true
          sendFinishedWhenReady()
        }
        else
          failed(objectId + " not in ServiceConfiguration")
      }
      else if (soapRequest.isStatusUpdate) {
        // The status update must carry AVAILABLE together with ACTIVE for the stored serviceType
        // and objectId.
        if (soapRequest.contains("ServiceStatusUpdate", serviceType, objectId, "AVAILABLE", "ACTIVE")) {
          receivedStatusUpdate = true
          if (receivedConfigurationUpdate)
            sendFinishedWhenReady()
          else
            failed()
        }
        else
          failed("No " + objectId + " in StatusUpdate or UNAVAILABLE or INACTIVE")
      }

    // Other messages, including requests on other paths or methods, are only logged.
    case unhandled => log.debug("Unhandled message: " + unhandled)
  }
}
