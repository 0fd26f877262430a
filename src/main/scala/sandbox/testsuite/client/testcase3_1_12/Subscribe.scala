/*
 * Runs one client test step as an actor: on creation it sends a Subscribe request, then waits for
 * an accepted HTTP reply, a configuration update and a status update. Updates arrive as SOAP POSTs
 * to the local path and must name the object ID. A timeout, a rejected reply or a missing object
 * ID fails the step.
 */
package sandbox.testsuite.client.testcase3_1_12

import akka.actor.{ActorRef, Props}
import galleza.{ObjectFactory, SoapRequest}
import sandbox.testsuite.{ReqCont, ClientTestStep, TestStep, TIMEOUT}
import spray.http.HttpMethods._
import spray.http.Uri.Path
import spray.http.{HttpRequest, HttpResponse}

object Subscribe {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int): Props =
    Props(classOf[Subscribe], testCase, request, messageId)
}

class Subscribe(testCase: ActorRef, request: ActorRef, messageId: Int) extends TestStep(testCase, request) with ClientTestStep {

  // Sent from the constructor, so the request goes out as soon as the actor starts, before any
  // message is handled.
  sendRequest(ObjectFactory.createSubscribe(
    localId,
    remoteId,
    messageId,
    ObjectFactory.createTimeStamp()
  ))

  var receivedAcknowledge, receivedConfigurationUpdate, receivedStatusUpdate  = false

  var serviceType: String = _

  def sendFinishedWhenReady(): Unit = if(receivedAcknowledge && receivedConfigurationUpdate && receivedStatusUpdate) finished()

  override def receive: Receive = {

    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    case response: HttpResponse =>
      receivedAcknowledge = true
      if(isAccepted(response))
        sendFinishedWhenReady()
      else failed()

    case cont @ ReqCont(request @ HttpRequest(POST, Path(path), _, _, _), _) if path == localPath =>

      val soapRequest = new SoapRequest(log, request)

      if(soapRequest.isConfigurationUpdate) {

        setConfig(soapRequest.xml)

        serviceType = getType

        // A matching configuration update sets the status flag too, so after it only the accepted
        // reply is still needed.
        if(soapRequest.contains("ServiceConfiguration", serviceType, objectId)) {
          receivedStatusUpdate = true
          receivedConfigurationUpdate = true
          sendFinishedWhenReady()
        }
        else failed(s"$objectId not in ServiceConfiguration")

      }
      else if(soapRequest.isStatusUpdate) {

        defaultResponse(cont)

        if (soapRequest.contains("ServiceStatusUpdate", serviceType, objectId, "AVAILABLE", "INACTIVE")) {

          receivedStatusUpdate = true
          // A status update arriving before any configuration update fails the step, since
          // serviceType is unset until then.
          if(receivedConfigurationUpdate) sendFinishedWhenReady()
          else failed()

        }
        else failed(s"No $objectId in StatusUpdate or UNAVAILABLE or ACTIVE")

      }

    case msg => log.debug("Unhandled message: " + msg)

  }

}
