/*
 * Runs one test step that sends a service start request and waits for the server's replies. Four
 * flags record what has arrived: the HTTP acknowledgement, a service response with the expected
 * state, a status update, and a reason when one is required. Each reply sets its flag and then
 * calls `sendFinishedWhenReady`, which finishes the step only once all four are true. A timeout, a
 * refused acknowledgement or a response with the wrong state fails the step.
 */
package sandbox.testsuite.client.testcase3_2_5

import akka.actor.{ActorRef, Props}
import galleza.SoapRequest
import galleza.ObjectFactory._
import sandbox.testsuite.{ReqCont, TIMEOUT, ClientTestStep, TestStep}
import spray.http._
import spray.http.HttpMethods.POST

object ServiceStartRequest {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int, testState: String, objectId: String) = Props(classOf[ServiceStartRequest], testCase, request, messageId, testState, objectId)
  /**
   * This overload sets `hasReason`. When it is true, a matching service response must also carry a
   * non-empty reason element.
   */
  def props(testCase: ActorRef, request: ActorRef, messageId: Int, testState: String, objectId: String, hasReason: Boolean) = Props(classOf[ServiceStartRequest], testCase, request, messageId, testState, objectId, hasReason)
}

/**
  * @param testState the expected state of the ServiceResponse
  */
class ServiceStartRequest(testCase: ActorRef, request: ActorRef, messageId: Int, testState: String, objectId: String, hasReason: Boolean)
  extends TestStep(testCase, request) with ClientTestStep {

  /**
   * The five-argument `props` resolves to this constructor, so no reason is required by default.
   */
  def this(testCase: ActorRef, request: ActorRef, messageId: Int, testState: String, objectId: String) = this(testCase, request, messageId, testState, objectId, false)
  val objectType = getType
  // The request goes out from the constructor. Replies are handled later as actor messages, after
  // the flags below have been initialised.
  sendRequest(createServiceStartRequest(localId, remoteId, messageId, createTimeStamp(), objectType, objectId))

  var receivedAcknowledge = false
  var receivedServiceResponse = false
  var receivedStatusUpdate = false
  var receivedResponseReason = false
  override def receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    case response: HttpResponse =>
      receivedAcknowledge = true
      if (isAccepted(response)) sendFinishedWhenReady else failed()

    case reqCont@ReqCont(request@HttpRequest(POST, Uri.Path(`localPath`), headers, entity, protocol), sender) =>
      val soapRequest = new SoapRequest(log, request)
      defaultResponse(reqCont)
      if (soapRequest.isServiceResponse) {
        val requestState = (soapRequest.xml \\ "body" \ "requestState").text
        // With `hasReason` false this flag starts true, so the reason check is skipped.
        receivedResponseReason = ! hasReason
        if (requestState == testState) {
          receivedServiceResponse = true
          // A REJECTED result brings no status update, so that condition is marked as met here.
          if (testState == "REJECTED") receivedStatusUpdate = true
          val responseReason = (soapRequest.xml \\ "body" \ "reason").text
          // For example, with REJECTED, `hasReason` true and a non-empty reason, all four flags
          // become true and the step finishes.
          if (hasReason) receivedResponseReason = responseReason.length > 0
          sendFinishedWhenReady
        } else {
          failed()
        }
      } else if (soapRequest.isStatusUpdate) {
        // A status update only counts when it names this object and the move from UNAVAILABLE to
        // ACTIVE. Any other update leaves the flag unchanged.
        if (soapRequest.contains("ServiceStatusUpdate", objectType, objectId, "UNAVAILABLE", "ACTIVE")) {
          receivedStatusUpdate = true }
        sendFinishedWhenReady
      }

    case wrongMessage => log.debug(s"Unhandled message: $wrongMessage")
  }

  def sendFinishedWhenReady(): Unit = if (receivedAcknowledge && receivedServiceResponse && receivedStatusUpdate && receivedResponseReason) finished
}
