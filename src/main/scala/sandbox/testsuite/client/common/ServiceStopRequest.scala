/*
 * Runs one client-side test of stopping a service. The stop request is sent when the actor is
 * built, and the test then waits for an HTTP acknowledgement whose state equals testState and for
 * a status update moving objectId from AVAILABLE to INACTIVE. Two flags track these, and finished
 * is called when both are set, while a timeout or a wrong acknowledgement state calls failed.
 */
package sandbox.testsuite.client.common

import akka.actor._
import spray.http.HttpMethods._
import spray.http._

import galleza._
import sandbox.testsuite._

object ServiceStopRequest {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int, testState: String, objectId: String): Props =
    Props(classOf[ServiceStopRequest], testCase, request, messageId, testState, objectId)
}

class ServiceStopRequest(testCase: ActorRef, request: ActorRef, messageId: Int, testState: String, objectId: String)
    extends TestStep(testCase, request) with ClientTestStep {

  val objectType = getType

  sendRequest(ObjectFactory.createServiceStopRequest(
    localId, remoteId, messageId, ObjectFactory.createTimeStamp(), objectType, objectId))

  var receivedAcknowledge: Boolean = false
  var receivedStatusUpdate: Boolean = false

  /**
   * The acknowledgement and the status update may arrive in either order.
   */
  def sendFinishedWhenReady(): Unit = {
    if (receivedAcknowledge && receivedStatusUpdate) {
      finished()
    }
  }

  override def receive: Receive = {

    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    case response: HttpResponse =>
      receivedAcknowledge = true
      // Unlike the start test, the expected state is checked on the acknowledgement itself, and a
      // "REJECTED" state there also sets the status flag, since no update follows.
      if (isState(response, testState)) {
        if (testState.equals("REJECTED")) {
          // If request service was rejected, no status update will follow.
          receivedStatusUpdate = true
        }
        sendFinishedWhenReady()
      }
      else {
        failed()
      }

    case cont @ ReqCont(request @ HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) =>
      val soapRequest = new SoapRequest(log, request)
      defaultResponse(cont)

      if (soapRequest.isStatusUpdate) {
        // Status updates that do not match are still answered above but leave the flag unset.
        if (soapRequest.contains("ServiceStatusUpdate", objectType, objectId, "AVAILABLE", "INACTIVE")) {
          receivedStatusUpdate = true
          sendFinishedWhenReady()
        }
      }
    case msg => log.debug("Unhandled message: " + msg)
  }
}
