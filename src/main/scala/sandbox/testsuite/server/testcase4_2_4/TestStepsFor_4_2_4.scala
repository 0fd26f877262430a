/*
 * An Akka actor runs a server-side test step as a three-state machine: idle (receive),
 * sessionOpened and subscribed. Each SOAP POST to localPath is answered through
 * SoapRequest.createResponse, and the acknowledgment text picks the next state. Outgoing messages
 * are built by ObjectFactory with ids from the shared SendMessageId counter and passed to
 * distributorRef wrapped in ADD. aliveTimeOutRef is started on session open and sent Reset or Stop
 * later, and its ALIVE_TIMEOUT triggers an Alive message. reset() clears both id counters, stops
 * that timer, resets the distributor and returns to idle.
 */
package sandbox.testsuite.server.testcase4_2_4

import akka.actor.{Props, ActorRef}
import galleza._
import galleza.ObjectFactory.ReceiveMessageId
import galleza.ObjectFactory.SendMessageId
import sandbox.testsuite.common._
import sandbox.testsuite.{ReqCont, TestStep, ServerTestStep, TIMEOUT}
import spray.http.Uri.Path
import spray.http.{HttpRequest, HttpResponse, HttpMethods}

object TestStepsFor_4_2_4 {
  def props(testCase: ActorRef, request: ActorRef): Props = Props(classOf[TestStepsFor_4_2_4], testCase, request)
}

class TestStepsFor_4_2_4(testCase: ActorRef, request: ActorRef) extends TestStep(testCase, request) with ServerTestStep {

  // The id counter lives in a shared object, so it is reset here so that this step does not
  // continue numbering from an earlier step.
  SendMessageId.reset()

  private def sendAlive(): Unit = {
    log.debug("sendAlive")
    distributorRef ! ADD(ObjectFactory.createAlive(localId, remoteId, SendMessageId.nextId, ObjectFactory.createTimeStamp))
  }

  private def sendConfiguration(): Unit = {
    log.debug("sendConfiguration")
    distributorRef ! ADD(ObjectFactory.createConfigurationUpdate(localId, remoteId, SendMessageId.nextId, ObjectFactory.createTimeStamp))
  }

  private def sendStatus(): Unit = {
    log.debug("sendStatus")
    distributorRef ! ADD(ObjectFactory.createStatusUpdate(localId, remoteId, SendMessageId.nextId, ObjectFactory.createTimeStamp))
  }

  /**
   * An ACCEPTED response is sent only for the four listed service types. Any other type sends
   * nothing.
   */
  private def sendServiceResponse(serviceObjectId: String): Unit = {
    log.debug("sendServiceResponse")
    val serviceType: String = ObjectFactory.getServiceType(serviceObjectId)
    serviceType match {
      case "SPECIFIC_SERVICE" | "TRAFFIC_SERVICE" | "INFORMATION_SERVICE" | "REROUTING_SERVICE" => distributorRef ! ADD(ObjectFactory.createServiceResponse(localId, "ACCEPTED", serviceType, serviceObjectId))
      case _ => Unit
    }
  }

  /**
   * Clears both counters before RESET goes to the distributor and the actor returns to idle, so a
   * later session starts from fresh ids.
   */
  private def reset(): Unit = {
    log.debug("become receive")
    SendMessageId.reset()
    ReceiveMessageId.reset()
    aliveTimeOutRef ! "Stop"
    distributorRef ! RESET
    context.become(receive)
  }

  override def receive: Receive = {
    // The backticks compare the path to the localPath value instead of binding a new name. Other
    // requests fall through to the debug log.
    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Path(`localPath`), _, _, _), _) =>
      val sr: SoapRequest = new SoapRequest(log, request)
      // Here sessionExists is false because no session is open yet. An ACCEPTED acknowledgment for
      // anything other than open-session still resets.
      val acknowledge: String = sr.createResponse(localId, remoteId, sessionExists = false, timeDifference)
      sendResponse(cont, acknowledge)
      if (acknowledge.contains("ACCEPTED")) {
        if (sr.isOpenSession) {
          distributorRef ! RESET
          aliveTimeOutRef ! "Start"
          context.become(sessionOpened)
        } else reset()
      }
      else reset()

    case msg: Any => log.debug(s"Unhandled message: $msg")
  }

  def sessionOpened: Receive = {
    case TIMEOUT => log.info("TIMEOUT")
    case ALIVE_TIMEOUT => log.info("ALIVE_TIMEOUT"); sendAlive()
    case rc: SEND_REQUEST =>
      aliveTimeOutRef ! "Reset"
      sendRequest(rc.request)
    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Path(`localPath`), _, _, _), _) =>
      val sr: SoapRequest = new SoapRequest(log, request)
      val acknowledge: String = sr.createResponse(localId, remoteId, sessionExists = true, timeDifference)
      sendResponse(cont, acknowledge)
      // In this state the only accepted request that moves on is subscribe. Other accepted
      // requests call failed(). A rejection resets only if it contains FAILURE, and otherwise the
      // actor stays here.
      if (acknowledge.contains("ACCEPTED")) {
        if (sr.isSubscribe) {
          // Sends configuration, then status, then the service response, before switching to
          // subscribed.
          sendConfiguration()
          sendStatus()
          sendServiceResponse(serviceObjectId)
          log.debug("become subscribed")
          context.become(subscribed)
        } else failed()
      } else {
        if (acknowledge.contains("FAILURE")) {
          reset()
        }
      }
    case response: HttpResponse =>
      val soapResponse = createSoapResponse(response)
      // Only accepted responses are returned through RETURN_RESPONSE. Any other response resets to
      // idle.
      if (soapResponse.isAccepted) distributorRef ! RETURN_RESPONSE(soapResponse) else reset()

    case msg: Any => log.debug(s"Unhandled message: $msg")
  }

  def subscribed: Receive = {
    // Unlike sessionOpened, which only logs a TIMEOUT, a TIMEOUT here fails the step.
    case TIMEOUT => log.info("TIMEOUT"); failed()
    case ALIVE_TIMEOUT => log.info("ALIVE_TIMEOUT"); sendAlive()
    case rc: SEND_REQUEST =>
      aliveTimeOutRef ! "Reset"
      sendRequest(rc.request)
    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Path(`localPath`), _, _, _), _) =>
      val soapRequest: SoapRequest = new SoapRequest(log, request)
      val acknowledge: String = soapRequest.createResponse(localId, remoteId, sessionExists = true, timeDifference)
      sendResponse(cont, acknowledge)
      if (acknowledge.contains("ACCEPTED")) {
        if (soapRequest.isCloseSession) {
          finished()
        } else if (soapRequest.isServiceStartRequest) {
          // The service is started only when the request's objectId matches this step's objectId.
          // Otherwise the service is answered with REJECTED.
          resetVars(soapRequest)
          serviceRef ! ConfigService(false)
          if (soapRequest.objectId.equals(this.objectId))
            serviceRef ! StartService(soapRequest.requestId, soapRequest.duration.toInt)
          else {
            distributorRef ! ADD(ObjectFactory.createServiceResponse(soapRequest.requestId, "REJECTED", objectType, objectId))
          }
        } else failed()
      } else {
          if (acknowledge.contains("FAILURE")) {
            reset()
          }
      }
    case response: HttpResponse =>
      val soapResponse = createSoapResponse(response)
      // This check uses isNonFatal, which is looser than the isAccepted check in sessionOpened.
      if (soapResponse.isNonFatal) distributorRef ! RETURN_RESPONSE(soapResponse) else reset()

    case msg: Any => log.debug(s"Unhandled message: $msg")
  }
}
