/*
 * Runs the server side of a SOAP session as an actor with three behaviours switched by become:
 * waiting for an open-session request, waiting for a subscribe, then handling service requests
 * until the peer closes. reset() returns to the first behaviour and clears the shared message-id
 * counters, the alive timer and the distributor. Outgoing messages are queued through
 * distributorRef as ADD, and accepted peer responses are passed back as RETURN_RESPONSE. Service
 * start, update and stop requests are relayed to serviceRef, whose state is queried synchronously
 * before a stop.
 */
package sandbox.testsuite.server.testcase4_2_2

import java.util.concurrent.TimeUnit

import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.concurrent.duration.DurationInt

import akka.actor.ActorRef
import akka.actor.actorRef2Scala
import akka.actor.Props
import akka.pattern.ask
import akka.util.Timeout
import galleza.ObjectFactory
import galleza.ObjectFactory.SendMessageId
import galleza.SoapRequest
import sandbox.testsuite._
import sandbox.testsuite.common._
import spray.http.HttpMethods
import spray.http.HttpRequest
import spray.http.HttpResponse
import spray.http.Uri

object TestStepsFor_4_2_2 {
  /**
   * Props is built reflectively, so the argument order must match the class constructor.
   */
  def props(testCase: ActorRef, request: ActorRef): Props = Props(classOf[TestStepsFor_4_2_2], testCase, request)
}

// server test case 4.2.2
class TestStepsFor_4_2_2(testCase: ActorRef, request: ActorRef) extends TestStep(testCase, request) with ServerTestStep {

  import context._
  // Runs at construction, so outgoing message ids restart for each new instance of this step.
  SendMessageId.reset
  
  private def sendAlive() = {
    log.debug("sendAlive")
    // Each queued message takes a fresh id from SendMessageId.nextId.
    distributorRef ! ADD(ObjectFactory.createAlive(localId, remoteId, SendMessageId.nextId, ObjectFactory.createTimeStamp))
  }  

  private def sendConfiguration() = {
    log.debug("sendConfiguration")
    distributorRef ! ADD(ObjectFactory.createConfigurationUpdate(localId, remoteId, SendMessageId.nextId, ObjectFactory.createTimeStamp))
  }

  private def sendStatus() = {
    log.debug("sendStatus")
    distributorRef ! ADD(ObjectFactory.createStatusUpdate(localId, remoteId, SendMessageId.nextId, ObjectFactory.createTimeStamp))
  }

  /**
   * Both id counters are reset so a new session starts from scratch, and the alive timer is
   * stopped before falling back to the initial behaviour.
   */
  private def reset(): Unit = {
    log.debug("become receive")
    SendMessageId.reset
    ObjectFactory.ReceiveMessageId.reset
    aliveTimeOutRef ! "Stop"
    distributorRef ! RESET
    become(receive)
  }
  
  def getState(serviceRef: ActorRef):String = {
    // The ask timeout is 5 seconds, but Await gives up after 1 second and throws, blocking this
    // actor until then.
    implicit val timeout = Timeout(5 seconds)
    val future = ask(serviceRef, AskState).mapTo[String]
    Await.result(future, Duration(1, TimeUnit.SECONDS))
  }

  override def receive = {

    // Start
    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), _, _, _), _) => {
      val sr = new SoapRequest(log, request)
      // The fourth argument is false only here, before a session exists; the later behaviours pass
      // true.
      val acknowledge = sr.createResponse(localId, remoteId, false, timeDifference)
      // The acknowledgement is sent before any state change, and anything other than an accepted
      // open-session request resets.
      sendResponse(cont, acknowledge)
      if (acknowledge.contains("ACCEPTED")) {
        if (sr.isOpenSession) {
          distributorRef ! RESET
          aliveTimeOutRef ! "Start"
          become(sessionOpened)
        } else reset()
      } else reset()
    }

    case msg => log.debug(s"Unhandled message: ${msg}")
  }

  def sessionOpened: Receive = {

    // Handshake
    case TIMEOUT => {
      log.info("TIMEOUT")
    }

    case ALIVE_TIMEOUT => {
      log.info("ALIVE_TIMEOUT")
      sendAlive()
    }

    case SEND_REQUEST(r) => {
      // The alive timer is restarted before every outgoing request.
      aliveTimeOutRef ! "Reset"
      sendRequest(r)
    }

    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), _, _, _), _) => {
      val sr = new SoapRequest(log, request)
      val acknowledge = sr.createResponse(localId, remoteId, true, timeDifference)
      sendResponse(cont, acknowledge)
      // An acknowledgement that is neither ACCEPTED nor FAILURE leaves the behaviour unchanged.
      if (acknowledge.contains("ACCEPTED")) {
        if (sr.isSubscribe) {
          // Configuration is queued before status, and both are queued before switching to
          // subscribed.
          sendConfiguration()
          sendStatus()
          log.debug("become subscribed")
          become(subscribed)
        } else failed()
      } else if (acknowledge.contains("FAILURE")) reset()
    }

    case response: HttpResponse => {
      val soapResponse = createSoapResponse(response)
      // Any non-accepted response from the peer drops the session through reset().
      if (soapResponse.isAccepted) {
        distributorRef ! RETURN_RESPONSE(soapResponse)
      } else reset()
    }

    case msg => log.debug(s"Unhandled message: ${msg}")
  }

  def subscribed: Receive = {

    // Data transfer
    case TIMEOUT => {
      log.info("TIMEOUT")
      // TIMEOUT fails the test here, whereas in sessionOpened it is only logged.
      failed()
    }

    case ALIVE_TIMEOUT => {
      log.info("ALIVE_TIMEOUT")
      sendAlive()
    }

    case SEND_REQUEST(r) => {
      aliveTimeOutRef ! "Reset"
      sendRequest(r)
    }

    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), _, _, _), _) => {
      val soapRequest = new SoapRequest(log, request)
      val acknowledge = soapRequest.createResponse(localId, remoteId, true, timeDifference)
      // The response is sent inside each branch because a stop request may rewrite it before
      // sending.
      if (acknowledge.contains("ACCEPTED")) {
        if (soapRequest.isCloseSession) {
          sendResponse(cont, acknowledge)
          finished()
        } else {
          if (soapRequest.isServiceStartRequest) {
            resetVars(soapRequest)
            sendResponse(cont, acknowledge)
            // On an objectId mismatch the request is still acknowledged, but a REJECTED service
            // response is queued instead of starting the service.
            if (soapRequest.objectId.equals(objectId)) {
              serviceRef ! StartService(soapRequest.requestId, soapRequest.duration.toInt)
            } else {
              distributorRef ! ADD(ObjectFactory.createServiceResponse(soapRequest.requestId, "REJECTED", objectType, objectId))
            }
          } else if (soapRequest.isServiceUpdateRequest) {
            resetVars(soapRequest)
            sendResponse(cont, acknowledge)
            serviceRef ! UpdateService(soapRequest.requestId, soapRequest.duration.toInt)
          } else if (soapRequest.isServiceStopRequest) {
            resetVars(soapRequest)
            val state = getState(serviceRef)
            // For example, with a state of "OFF" the acknowledgement goes out with ACCEPTED
            // replaced by REJECTED, and StopService is not sent.
            if (state.equals("ON")) {
              sendResponse(cont, acknowledge)
              serviceRef ! StopService
            } else {
              sendResponse(cont, acknowledge.replace("ACCEPTED", "REJECTED"))
            }
          } else {
            sendResponse(cont, acknowledge)
            failed()
          }
        }
      } else if (acknowledge.contains("FAILURE")) {
        // On FAILURE the acknowledgement is still sent before resetting, so the peer sees the
        // failure.
        sendResponse(cont, acknowledge)
        reset()
      } else sendResponse(cont, acknowledge)
    }

    case response: HttpResponse => {
      val soapResponse = createSoapResponse(response)
      if (soapResponse.isAccepted) {
        distributorRef ! RETURN_RESPONSE(soapResponse)
      } else reset()
    }

    case msg => log.debug(s"Unhandled message: ${msg}")
  }

}
