/*
 * Runs one client-side test of starting a service. The service start request is sent as soon as
 * the actor is built, and receive then collects three kinds of reply: the HTTP acknowledgement,
 * the service response POSTed to localPath, and status updates POSTed to localPath. Four flags
 * record what has arrived, and finished is called only once all four are set. A timeout, an
 * acknowledgement that is not accepted, or a mismatching requestState calls failed instead. The
 * three props overloads match the three constructors, and the shorter ones pass -1 for ernst and
 * conflictErnst and an empty conflict id, which turns conflict checking off.
 */
package sandbox.testsuite.client.common

import akka.actor._
import spray.http.HttpMethods._
import spray.http._

import galleza._
import sandbox.testsuite._

object ServiceStartRequest {

  def props(testCase: ActorRef,
            request: ActorRef,
            messageId: Int,
            testState: String,
            objectId: String): Props =
    Props(classOf[ServiceStartRequest], testCase, request, messageId, testState, objectId)

  def props(testCase: ActorRef,
            request: ActorRef,
            messageId: Int,
            testState: String,
            objectId: String,
            ernst: Int): Props =
    Props(classOf[ServiceStartRequest], testCase, request, messageId, testState, objectId, ernst)

  /**
   * This is the only factory that can enable conflict checking, because it is the only one that
   * passes a non-empty conflictObjectId.
   */
  def props(testCase: ActorRef,
            request: ActorRef,
            messageId: Int,
            testState: String,
            objectId: String,
            ernst: Int,
            conflictObjectId: String,
            conflictErnst: Int): Props =
    Props(classOf[ServiceStartRequest], testCase, request, messageId, testState, objectId, ernst,
      conflictObjectId, conflictErnst)
}

/**
 *  Test for DVM Exchange ServiceStart
 *  - Request ServiceStart
 *  - Send acknowledge on response.
 *  - Send status update.
 *  Start of service can be rejected or unavailable.
 */
class ServiceStartRequest(testCase: ActorRef,
                          request: ActorRef,
                          messageId: Int,
                          testState: String,
                          objectId: String,
                          ernst: Int,
                          conflictObjectId: String,
                          conflictErnst: Int) extends TestStep(testCase, request) with ClientTestStep {

  def this(testCase: ActorRef, request: ActorRef, messageId: Int, testState: String, objectId: String, ernst: Int) {
    this(testCase, request, messageId, testState, objectId, ernst, "", -1)
  }

  def this(testCase: ActorRef, request: ActorRef, messageId: Int, testState: String, objectId: String) {
    this(testCase, request, messageId, testState, objectId, -1, "", -1)
  }

  /**
   * The object type is read once and reused, both in the outgoing request and when matching
   * incoming status updates.
   */
  val objectType = getType

  // conflicting object id, empty when no conflict is tested
  var conflictingObjectId = conflictObjectId

  // This runs in the constructor, so the request goes out when the actor is created; every reply
  // is then handled by receive as a separate message.
  sendRequest(ObjectFactory.createServiceStartRequest(
    localId, remoteId, messageId, ObjectFactory.createTimeStamp(), objectType, objectId, ernst))

  var receivedAcknowledge: Boolean = false
  var receivedServiceResponse: Boolean = false
  var receivedStatusUpdate: Boolean = false
  var receivedStatusUpdateConflict: Boolean = false

  /**
   * The flags can be set in any order, and this check runs after each one changes, so the last
   * reply to arrive triggers finished.
   */
  def sendFinishedWhenReady(): Unit = {
    if (receivedAcknowledge && receivedServiceResponse && receivedStatusUpdate && receivedStatusUpdateConflict) {
      finished()
    }
  }

  override def receive: Receive = {

    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    // Any HTTP response counts as the acknowledgement, but it must also be accepted or the test
    // fails at once.
    case response: HttpResponse =>
      receivedAcknowledge = true
      if (isAccepted(response)) {
        sendFinishedWhenReady()
      }
      else {
        failed()
      }

    case cont @ ReqCont(request @ HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) =>
      val soapRequest = new SoapRequest(log, request)
      // The incoming POST is answered before its body is examined, so the sender gets this reply
      // whether or not the content matches.
      defaultResponse(cont)

      if (soapRequest.isServiceResponse) {
        // For example, with testState "ACCEPTED", a body requestState of "ACCEPTED" sets the flag,
        // while "REJECTED" calls failed.
        val requestState = (soapRequest.xml \\ "body" \ "requestState").text

        if (requestState.equals(testState)) {
          receivedServiceResponse = true

          // A rejection sets all three remaining flags here, so the test can finish without any
          // status update.
          if (testState.equals("REJECTED")) {
            // If request service was rejected, no status update will follow.
            receivedStatusUpdate = true
            receivedStatusUpdateConflict = true // and no update with conflict data...
          }

          sendFinishedWhenReady()
        }
        else {
          failed()
        }
      }
      else if (soapRequest.isStatusUpdate) {
        // The shorter constructors pass "", so they always take the plain path below.
        val checkConflicts = !conflictingObjectId.isEmpty

        // Check non conflict status update (without conflict data).
        if (!checkConflicts) {
          // Without a conflict, one matching update satisfies both status flags.
          if (soapRequest.contains("ServiceStatusUpdate", objectType, objectId, "UNAVAILABLE", "ACTIVE")) {
            receivedStatusUpdate = true
            receivedStatusUpdateConflict = true
          }
        }

        // When a conflicting object id is set, conflict will be tested.
        if (checkConflicts) {

          // For example, with ernst 5 and conflictErnst 3, objectId must go UNAVAILABLE to ACTIVE
          // and the conflicting id AVAILABLE to INACTIVE. Each match sets its own flag, so the two
          // updates may arrive in separate messages.
          if (ernst > conflictErnst) {
            // Check service 1 status update (with conflict data).
            if (soapRequest.contains("ServiceStatusUpdate", objectType, objectId, "UNAVAILABLE", "ACTIVE")) {
              receivedStatusUpdate = true
            }

            // Check service 2 status update (with conflict data).
            if (soapRequest.contains("ServiceStatusUpdate", objectType, conflictingObjectId, "AVAILABLE", "INACTIVE")) {
              receivedStatusUpdateConflict = true
            }
          }

          if (ernst <= conflictErnst) {

          }
        }
        // This runs after every status update, including ones that matched nothing and left the
        // flags unchanged.
        sendFinishedWhenReady()
      }
    // Other messages are only logged and do not affect the outcome.
    case msg => log.debug("Unhandled message: " + msg)
  }
}
