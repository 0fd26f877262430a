/*
 * Runs one client test step that sends a service update request when the actor is built, then
 * waits for two independent signals. The HTTP response to that request counts as the acknowledge,
 * and a later POST to the local path carrying a service response counts as the callback. The step
 * finishes only after both have arrived, in either order, and fails on a timeout, a rejected
 * acknowledge or a mismatched request state.
 */
package sandbox.testsuite.client.common

import akka.actor.{ActorRef, Props}
import sandbox.testsuite._
import galleza._
import spray.http._
import galleza.ObjectFactory._

object ServiceUpdateRequest {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int, testState: String, objectId: String): Props =
    Props(classOf[ServiceUpdateRequest], testCase, request, messageId, testState, objectId)
  def props(testCase: ActorRef, request: ActorRef, messageId: Int, testState: String, objectId: String,ernst:Int): Props =
    Props(classOf[ServiceUpdateRequest], testCase, request, messageId, testState, objectId,ernst)
}

class ServiceUpdateRequest(testCase: ActorRef, request: ActorRef, messageId: Int, testState: String, objectId: String,ernst:Int)
  extends TestStep(testCase, request) with ClientTestStep {

  /**
   * Class body statements run in order, so the type must be set before the next line builds the
   * request.
   */
  val objectType = getType
  sendRequest(createServiceUpdateRequest(localId, remoteId, messageId,
    createTimeStamp, objectType, objectId, ernst))

  /**
   * When ernst is not given, -1 is sent in its place.
   */
  def this(testCase: ActorRef, request: ActorRef, messageId: Int, testState: String, objectId: String) =
    this(testCase, request, messageId, testState, objectId, -1)

  var receivedAcknowledge = false
  var receivedServiceResponse = false

  def sendFinishedWhenReady(): Unit = {
    if (receivedAcknowledge && receivedServiceResponse) finished()
  }

  override def receive: Receive = {
    case TIMEOUT ⇒
      log.info("TIMEOUT")
      failed()

    case response@HttpResponse(status, entity, headers, protocol) ⇒
      receivedAcknowledge = true
      if (isAccepted(response)) sendFinishedWhenReady()
      else failed()

    case cont@ReqCont(request@HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), headers, entity, protocol), originalSender) ⇒
      val soapRequest = new SoapRequest(log, request)
      // Each matching POST is answered before it is inspected, even when it then fails the step or
      // is ignored.
      defaultResponse(cont)
      if (soapRequest.isServiceResponse) {
        val requestState = (soapRequest.xml \\ "body" \ "requestState").text
        // A service response carrying any other state fails at once.
        if (requestState == testState) {
          receivedServiceResponse = true
          sendFinishedWhenReady()
        } else {
          failed()
        }
      }

    case x =>
      log.debug(s"Unhandled message: $x")
  }
}
