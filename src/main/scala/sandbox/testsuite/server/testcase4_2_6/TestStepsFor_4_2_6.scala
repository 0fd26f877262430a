package sandbox.testsuite.server.testcase4_2_6

import akka.actor.{ActorRef, Props}
import galleza.ObjectFactory._
import galleza.{SoapRequest, SoapResponse}
import sandbox.testsuite._
import sandbox.testsuite.common._
import spray.http.HttpMethods.POST
import spray.http._

object TestStepsFor_4_2_6 {
  def props(testCase: ActorRef, request: ActorRef) = Props(classOf[TestStepsFor_4_2_6], testCase, request)
}

/**
 * Server side test steps:
 *
 * - waits for an open session request
 * - waits for a subscribe request and then sends configuration and status
 * - answers service start requests
 * - finishes on a close session request
 */
class TestStepsFor_4_2_6(testCase: ActorRef, request: ActorRef)
  extends TestStep(testCase, request) with ServerTestStep {

  import context.become

  // The send counter restarts for each new step actor, so outgoing message ids start over for
  // every test run.
  SendMessageId.reset

  /**
   * wait for open session request.
   * - acknowledges the request
   * - on an accepted open session starts the alive timer and becomes sessionOpened
   * @return
   */
  override def receive: Receive = {
    case cont @ ReqCont(request @ HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) =>
      val sr: SoapRequest = new SoapRequest(log, request)
      val acknowledge = sr.createResponse(localId, remoteId, sessionExists = false, timeDifference)
      sendResponse(cont, acknowledge)
      // The acknowledgement is sent before this check, so a rejected or non-open-session request
      // is still answered before the step returns to receive.
      if (acknowledge.contains("ACCEPTED")) {
        if (sr.isOpenSession) {
          // The distributor is reset and the alive timer started only after an accepted open
          // session.
          distributorRef ! RESET
          aliveTimeOutRef ! "Start"
          become(sessionOpened)
        } else {
          reset
        }
      } else {
        reset
      }

    case x => log debug s"Unhandled message: $x"
  }

  /**
   * waits for subscribe request.
   * - acknowledges the request
   * - on an accepted subscribe sends configuration and status and becomes subscribed
   * @return
   */
  def sessionOpened: Receive = {
    // Before subscription a timeout is only logged; once subscribed it fails the step.
    case TIMEOUT =>
      log info "TIMEOUT"

    case ALIVE_TIMEOUT =>
      log info "ALIVE_TIMEOUT"
      sendAlive()

    case SEND_REQUEST(r) =>
      // Outgoing requests restart the alive timer, so alives are sent only after a quiet period.
      aliveTimeOutRef ! "Reset"
      sendRequest(r)

    case cont @ ReqCont(request@HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) =>
      val sr: SoapRequest = new SoapRequest(log, request)
      val acknowledge = sr.createResponse(localId, remoteId, sessionExists = true, timeDifference)
      sendResponse(cont, acknowledge)
      if (acknowledge.contains("ACCEPTED")) {
        if (sr.isSubscribe) {
          // Configuration is queued before status, so it takes the lower message id.
          sendConfiguration()
          sendStatus()
          log debug "become subscribed"
          become(subscribed)
        } else {
          failed()
        }
      } else if (acknowledge.contains("FAILURE")) {
        reset
      }

    case response: HttpResponse =>
      val soapResponse: SoapResponse = createSoapResponse(response)
      // Any response that is not accepted ends the session and returns to receive.
      if (soapResponse.isAccepted) {
        distributorRef ! RETURN_RESPONSE(soapResponse)
      } else {
        reset
      }

    case x => log debug s"Unhandled message: $x"
  }

  /**
   * session is subscribed from now
   * @return
   */
  def subscribed: Receive = {
    case TIMEOUT =>
      log info "TIMEOUT"
      failed()

    case ALIVE_TIMEOUT =>
      log info "ALIVE_TIMEOUT"
      sendAlive()

    case SEND_REQUEST(r) =>
      aliveTimeOutRef ! "Reset"
      sendRequest(r)

    case cont @ ReqCont(request@HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) =>
      val sr: SoapRequest = new SoapRequest(log, request)
      val acknowledge = sr.createResponse(localId, remoteId, sessionExists = true, timeDifference)
      sendResponse(cont, acknowledge)
      if (acknowledge.contains("ACCEPTED")) {
        if (sr.isCloseSession) {
          finished()
        } else if (sr.isServiceStartRequest) {
          resetVars(sr)
          // All three checks must hold to start the service.
          if (sr.objectId.equals(objectId) &&
              sr.containsSeverityParameter &&
              sr.containsValidSeverityParameter) {
            serviceRef ! StartService(sr.requestId, sr.duration.toInt)
          } else {
            // unknown object or missing/invalid severity: reject the service
            distributorRef ! ADD(createServiceResponse(sr.requestId, status = "REJECTED", objectType, objectId))
          }
        } else {
          failed()
        }
      } else if (acknowledge.contains("FAILURE")) {
        reset
      }

    case response: HttpResponse =>
      val soapResponse: SoapResponse = createSoapResponse(response)
      // Once subscribed, a REJECTED answer is forwarded too; any other answer ends the session.
      if (soapResponse.isNonFatal) {
        distributorRef ! RETURN_RESPONSE(soapResponse)
      } else {
        reset
      }

    case x => log debug s"Unhandled message: $x"

  }

  private def sendAlive() = {
    log debug "sendAlive"
    distributorRef ! ADD(createAlive(localId, remoteId, SendMessageId.nextId, createTimeStamp))
  }

  private def sendConfiguration() ={
    log debug "sendConfiguration"
    distributorRef ! ADD(createConfigurationUpdate(localId, remoteId, SendMessageId.nextId, createTimeStamp))
  }

  private def sendStatus() = {
    log debug "sendStatus"
    distributorRef ! ADD(createStatusUpdate(localId, remoteId, SendMessageId.nextId, createTimeStamp))
  }

  /**
   * Both message id counters restart here, so the next session numbers from the start again.
   */
  private def reset(): Unit = {
    log debug "become receive"
    SendMessageId.reset
    ReceiveMessageId.reset
    aliveTimeOutRef ! "Stop"
    distributorRef ! RESET
    become(receive)
  }

}
