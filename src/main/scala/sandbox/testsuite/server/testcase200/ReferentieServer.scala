/*
 * Runs one server-side test step as an Akka actor that moves through three message handlers:
 * `receive` (no session), `sessionOpened` and `subscribed`. Each SOAP POST to `localPath` becomes
 * a `SoapRequest`, gets an acknowledgement back through `sendResponse`, and the acknowledgement
 * text then decides the next step. "ACCEPTED" can move the actor to another state, while "FAILURE"
 * or an unexpected request calls `reset()`, which always returns to `receive`. Alive,
 * configuration and status messages are queued on `distributorRef` as `ADD`, each numbered from
 * the shared `SendMessageId` counter.
 */
package sandbox.testsuite.server.testcase200

import java.util.concurrent.TimeUnit

import akka.actor.{ActorRef, Props}
import akka.pattern.ask
import akka.util.Timeout
import galleza.ObjectFactory.{ReceiveMessageId, SendMessageId}
import galleza._
import sandbox.testsuite._
import sandbox.testsuite.common.{AskState, UpdateService, _}
import spray.http.HttpMethods._
import spray.http.Uri.Path
import spray.http._

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

object ReferentieServer {
  /**
   * Akka builds the actor from its class, passing `testCase` and `request` as constructor
   * arguments.
   */
  def props(testCase: ActorRef, request: ActorRef): Props = Props(classOf[ReferentieServer], testCase, request)
}

class ReferentieServer(testCase: ActorRef, request: ActorRef) extends TestStep(testCase: ActorRef, request: ActorRef) with ServerTestStep {
  // The send counter is reset on construction, so the first alive, configuration or status message
  // numbers from the counter's start.
  SendMessageId.reset()

  private def sendAlive() = {
    log.debug("sendAlive")
    distributorRef ! ADD(ObjectFactory.createAlive(localId, remoteId, SendMessageId.nextId, ObjectFactory.createTimeStamp))
  }

  private def sendConfiguration() = {
    log.debug("sendConfiguration")
    distributorRef ! ADD(ObjectFactory.createConfigurationUpdate(localId, remoteId, SendMessageId.nextId, ObjectFactory.createTimeStamp))
  }

  private def sendStatus() = {
    log.debug("sendStatus")
    // Queries the four services in a fixed order, each blocking for up to one second. "ON" maps to
    // "ACTIVE" and any other reply maps to "INACTIVE", so ON, OFF, ON, ON becomes ACTIVE,
    // INACTIVE, ACTIVE, ACTIVE.
    val status = List(getState(specificServiceRef), getState(trafficServiceRef), getState(informationServiceRef), getState(reroutingServiceRef))
    .map((s) => {if (s == "ON") "ACTIVE" else "INACTIVE"})
    distributorRef ! ADD(ObjectFactory.createStatusUpdate(localId, remoteId, SendMessageId.nextId, ObjectFactory.createTimeStamp, status))
  }

  /**
   * Clears both message counters, stops the alive timer and resets the distributor before
   * switching back to `receive`, so the next session starts numbering afresh.
   */
  private def reset() = {
    log.debug("become receive")
    SendMessageId.reset()
    ReceiveMessageId.reset()
    aliveTimeOutRef ! "Stop"
    distributorRef ! RESET
    context.become(receive)
  }

  /**
   * The ask allows 5 seconds, but `Await` gives up after 1 second and throws inside the handler.
   * `mapTo` fails if the reply is not a `String`. The actor thread is blocked while it waits.
   */
  def getState(serviceRef: ActorRef): String = {
    implicit val timeout = Timeout(5 seconds)
    val future: Future[String] = ask(serviceRef, AskState).mapTo[String]

    Await.result(future, Duration(1, TimeUnit.SECONDS))
  }

  /**
   * Handles messages once a subscribe has been accepted. Here a `TIMEOUT` ends the session, and a
   * close-session request also stops every service.
   */
  def subscribed: Receive = {
    case TIMEOUT => {
      log.info("TIMEOUT")
      reset()
    }
    case ALIVE_TIMEOUT => {
      log.info("ALIVE_TIMEOUT")
      sendAlive()
    }
    case msg: SEND_REQUEST => {
      aliveTimeOutRef ! "Reset"
      sendRequest(msg.request)
    }
    case cont @ ReqCont(request @ HttpRequest(POST, Path(`localPath`), _, _, _), _) => {
      val soapRequest = new SoapRequest(log, request)
      // Passing `true` here (and in `sessionOpened`) differs from `receive`, which passes `false`
      // before a session exists.
      val acknowledge = soapRequest.createResponse(localId, remoteId, true, timeDifference)
      if (acknowledge.contains("ACCEPTED")) {
        if (soapRequest.isUnsubscribe) {
          sendResponse(cont, acknowledge)
          log.debug("become sessionOpened")
          context.become(sessionOpened)
        }
        else if (soapRequest.isServiceStartRequest) {
          resetVars(soapRequest)
          sendResponse(cont, acknowledge)
          // The acknowledgement is already sent as ACCEPTED. When the object id does not match, a
          // separate REJECTED service response follows through the distributor.
          if (soapRequest.objectId == objectId) { // voor mezelf
            serviceRef ! StartService(soapRequest.requestId, soapRequest.duration.toInt)
          }
          else {
            val serviceResponse = ObjectFactory.createServiceResponse(
              soapRequest.requestId,
              "REJECTED",
              objectType,
              objectId,
              "Service StartRequest for " + soapRequest.objectId + " is not for this Service-object-id(" + objectId + ")"
            )
            distributorRef ! ADD(serviceResponse)
          }
        }
        else if (soapRequest.isServiceUpdateRequest) {
          resetVars(soapRequest)
          sendResponse(cont, acknowledge)
          serviceRef ! UpdateService(soapRequest.requestId, soapRequest.duration.toInt)
        }
        else if (soapRequest.isServiceStopRequest) {
          resetVars(soapRequest)
          // A stop is honoured only while the service reports "ON". Otherwise the acknowledgement
          // is sent with ACCEPTED rewritten to REJECTED.
          val state = getState(serviceRef)
          if (state == "ON") {
            sendResponse(cont, acknowledge)
            serviceRef ! StopService
          }
          else {
            sendResponse(cont, acknowledge.replace("ACCEPTED", "REJECTED"))
          }
        }
        else if (soapRequest.isCloseSession) {
          sendResponse(cont, acknowledge)
          specificServiceRef ! StopService
          trafficServiceRef ! StopService
          informationServiceRef ! StopService
          reroutingServiceRef ! StopService
          reset()
        }
        else sendResponse(cont, acknowledge)
      }
      else if (acknowledge.contains("FAILURE")) {
        sendResponse(cont, acknowledge)
        reset()
      }
      else sendResponse(cont, acknowledge)
    }
    // Replies to this actor's own requests: accepted ones go to the distributor, and any other
    // reply resets the whole session.
    case response: HttpResponse => {
      val soapResponse = createSoapResponse(response)
      if (soapResponse.isAccepted) {
        distributorRef ! RETURN_RESPONSE(soapResponse)
      }
      else {
        reset()
      }
    }
  }

  /**
   * Session open but not subscribed. Unlike in `subscribed`, a `TIMEOUT` is only logged here.
   */
  def sessionOpened: Receive = {
    case TIMEOUT => {
      log.info("TIMEOUT")
    }
    case ALIVE_TIMEOUT => {
      log.info("ALIVE_TIMEOUT")
      sendAlive()
    }
    case msg: SEND_REQUEST => {
      aliveTimeOutRef ! "Reset"
      sendRequest(msg.request)
    }
    case cont @ ReqCont(request @ HttpRequest(POST, Path(`localPath`), _, _, _), _) => {
      val sr = new SoapRequest(log, request)
      val acknowledge: String = sr.createResponse(localId, remoteId, true, timeDifference)
      sendResponse(cont, acknowledge)
      // The acknowledgement goes out first, so on a subscribe the configuration and status updates
      // are queued after the reply.
      if (acknowledge.contains("ACCEPTED")) {
        if (sr.isSubscribe) {
          sendConfiguration()
          sendStatus()
          log.debug("become subscribed")
          context.become(subscribed)
        }
        else if (sr.isCloseSession) {
          reset()
        }
      }
      else if (acknowledge.contains("FAILURE")) {
        reset()
      }
    }
    case response: HttpResponse => {
      val soapResponse = createSoapResponse(response)
      if (soapResponse.isAccepted) {
        distributorRef ! RETURN_RESPONSE(soapResponse)
      }
      else {
        reset()
      }
    }
  }

  /**
   * Initial state. Only an accepted open-session request moves the actor on. Every other POST to
   * `localPath` triggers `reset()`, and all other messages fall through to the debug log.
   */
  override def receive: Receive = {
    case cont @ ReqCont(request @ HttpRequest(POST, Path(`localPath`), _, _, _), _) => {
      val sr = new SoapRequest(log, request)
      val acknowledge = sr.createResponse(localId, remoteId, false, timeDifference)
      sendResponse(cont, acknowledge)
      if (acknowledge.contains("ACCEPTED")) {
        if (sr.isOpenSession) {
          // On entering a session the distributor is cleared and the alive timer started.
          // `ALIVE_TIMEOUT` then triggers alive messages in the later states.
          distributorRef ! RESET
          aliveTimeOutRef ! "Start"
          context.become(sessionOpened)
        }
        else { // slecht bericht => RESET
          reset()
        }
      }
      else { // bericht niet ACCEPTED reset
        reset()
      }
    }
    case x => log.debug(s"Unhandled message: ${x}")
  }
}
