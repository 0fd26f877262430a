/*
 * An Akka test step that sends a service start request as soon as the actor is built, then waits
 * for three conditions: an accepted HTTP acknowledge, a status update posted back to localPath,
 * and, when required, an availableFrom parameter in that update. Each handler sets its own flag
 * and then calls sendFinishedWhenReady. A TIMEOUT or a non-accepted acknowledge calls failed().
 */
package sandbox.testsuite.client.testcase3_3_5

import akka.actor._
import spray.http.HttpRequest
import spray.http.HttpResponse
import spray.http.HttpMethods._
import spray.http.Uri.Path
import galleza._
import sandbox.testsuite._

object ServiceStartRequest {
  /**
   * The five-argument form goes through the auxiliary constructor, so hasParamAvailFrom is false.
   */
  def props(testCase: ActorRef,
            request: ActorRef,
            messageId: Int,
            testState: String,
            objectId: String): Props = Props(classOf[ServiceStartRequest], testCase, request, messageId, testState, objectId)
  /**
   * hasReason is passed by position into the hasParamAvailFrom constructor parameter.
   */
  def props(testCase: ActorRef,
    request: ActorRef,
    messageId: Int,
    testState: String,
    objectId: String,
    hasReason: Boolean): Props = Props(classOf[ServiceStartRequest], testCase, request, messageId, testState, objectId, hasReason)
}

class ServiceStartRequest(testCase: ActorRef,
                          request: ActorRef,
                          messageId: Int,
                          testState: String,
                          objectId: String,
                          hasParamAvailFrom: Boolean)
  extends TestStep(testCase, request) with ClientTestStep {
  
  def this(testCase: ActorRef,
            request: ActorRef,
            messageId: Int,
            testState: String,
            objectId: String) =
              this(testCase, request, messageId, testState, objectId, false)

  //Stap 2
  //AanmeldenDiensttoekenning
  val objectType = getType
  // The request is sent during construction, so objectType must already be set above this call.
  sendRequest(ObjectFactory.createServiceStartRequest(localId, remoteId, messageId,
    ObjectFactory.createTimeStamp(), objectType, objectId))

  //Stap3
  //Ontvang Acknowledge
  var receivedAcknowledge = false
  var receivedStatusUpdate = false
  var receivedResponseHasAvailable = false

  /**
   * The acknowledge handler and the REJECTED status-update handler both call this after setting
   * their flags, so those two messages may arrive in either order.
   */
  def sendFinishedWhenReady(): Unit =
    if (receivedAcknowledge && receivedStatusUpdate && receivedResponseHasAvailable)
      finished()

  override def receive: Receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()
    case response: HttpResponse => //stap 3
      receivedAcknowledge = true
      if (isAccepted(response)) {
        sendFinishedWhenReady()
      } else failed()
    // Only POSTs whose path equals localPath match. The default response goes out before the body
    // is inspected, so the sender gets a reply even when the request is not a status update.
    case cont @ ReqCont(req @ HttpRequest(POST, Path(path), _, _, _), _) if localPath == path =>
      val soapRequest = new SoapRequest(log, req)
      defaultResponse(cont)
      //Stap 4
      //Ontvang StatusUpdate
      if (soapRequest.isStatusUpdate) {
        val body = (soapRequest.xml \\ "body" \ "StatusUpdate").text
        receivedStatusUpdate = true
        // If availableFrom is not required, this flag is met at once; for example,
        // hasParamAvailFrom false makes it true.
        receivedResponseHasAvailable = !hasParamAvailFrom
        if (testState.equals("REJECTED")) {
          receivedStatusUpdate = true
          val parameter = (soapRequest.xml \\ "body" \ "parameter").text
          // The match ignores case: parameter text containing "AvailableFrom" lower-cases to
          // "availablefrom" and sets the flag true. Otherwise the flag stays false and the step
          // keeps waiting.
          receivedResponseHasAvailable = parameter.toLowerCase().contains("availablefrom")
          sendFinishedWhenReady()
        }
      }
    // Any other message is logged at debug level and ignored.
    case other => {
      log.debug(s"Unhandled message: $other")
    }
  }

}
