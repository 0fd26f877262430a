/*
 * Runs one client test step as an actor. On creation it sends a Subscribe request, then tracks
 * three events: the HTTP reply to that request, a configuration update posted to its local path,
 * and a status update. It calls finished only once all three flags are set. A timeout, a rejected
 * reply or an update lacking the expected object fails the step.
 */
package sandbox.testsuite.client.testcase3_1_11

import akka.actor.{ActorRef, Props}
import galleza.{ObjectFactory, SoapRequest}
import sandbox.testsuite.{ClientTestStep, ReqCont, TIMEOUT, TestStep}
import spray.http.HttpMethods.POST
import spray.http.{HttpRequest, HttpResponse, Uri}

object Subscribe {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int): Props =
    Props(classOf[Subscribe], testCase, request, messageId)
}

class Subscribe(testCase: ActorRef, request: ActorRef,
                messageId: Int)
extends TestStep(testCase, request) with ClientTestStep {
  sendRequest(ObjectFactory.createSubscribe(localId, remoteId, messageId,
    ObjectFactory.createTimeStamp))

  var receivedAcknowledge = false
  var receivedConfigurationUpdate = false
  var receivedStatusUpdate = false

  /**
   * Called after each flag changes, so whichever event sets the last flag completes the step.
   */
  def sendFinishedWhenReady(): Unit = {
    if (receivedAcknowledge && receivedConfigurationUpdate &&
      receivedStatusUpdate) {
      finished
    }
  }

  var serviceType: String = _

  override def receive: Receive = {

    case TIMEOUT ⇒
      log info "TIMEOUT"
      failed()

    case response: HttpResponse ⇒
      receivedAcknowledge = true
      if (isAccepted(response)) {
        sendFinishedWhenReady
      } else {
        failed()
      }

    case cont @ ReqCont(request @ HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) ⇒

      val soapRequest = new SoapRequest(log, request)

      if (soapRequest.isConfigurationUpdate) {
        setConfig(soapRequest.xml)
        // Stored so that later status updates are matched against the same service type.
        serviceType = getType
        failureResponse(cont)

        if (soapRequest.contains("ServiceConfiguration", serviceType,
          objectId)){
          // A matching configuration also counts as the status update.
          receivedStatusUpdate = true
          receivedConfigurationUpdate = true
          sendFinishedWhenReady
        } else {
          failed(s"$objectId not in ServiceConfiguration")
        }
      } else if (soapRequest.isStatusUpdate) {
        defaultResponse(cont)

        if (soapRequest.contains("ServiceStatusUpdate", serviceType, objectId,
          "AVAILABLE", "INACTIVE")){
          receivedStatusUpdate = true
          // A status update that comes before any configuration update fails the step.
          if (receivedConfigurationUpdate) {
            sendFinishedWhenReady
          }
          else {
            failed()
          }
        } else {
          failed(s"No $objectId in StatusUpdate or UNAVAILABLE or ACTIVE")
        }
      }

    case unhandled ⇒
      log debug (s"Unhandled message: $unhandled")
  }
}
