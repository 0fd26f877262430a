/*
 * An Akka actor test step that walks a server-side session through three receive states: waiting
 * for an open-session POST, a session opened and waiting for a subscribe, and subscribed and
 * waiting for a close-session. In each state, a POST to localPath is wrapped in a SoapRequest and
 * answered through sendResponse, and the acknowledge text then picks the next state. The send and
 * receive message-id counters on ObjectFactory and the alive timer actor are shared by every
 * state, and reset clears them all.
 */
package sandbox.testsuite.server.testcase4_1_1

import akka.actor.ActorRef
import akka.actor.Props
import spray.http.HttpMethods
import spray.http.HttpRequest
import spray.http.Uri.{Path}
import sandbox.testsuite.common._
import sandbox.testsuite.{TestStep}
import sandbox.testsuite.ReqCont
import galleza._
import akka.actor.actorRef2Scala
import spray.http.HttpResponse
import sandbox.testsuite.TIMEOUT
import sandbox.testsuite.ServerTestStep

object TestStepsFor_4_1_1 {
  /**
   * Builds Props from the class and its two constructor arguments, so the actor is created
   * reflectively with testCase and request.
   */
  def props(testCase: ActorRef, request: ActorRef): Props =
    Props(classOf[TestStepsFor_4_1_1], testCase, request)
}

class TestStepsFor_4_1_1(testCase: ActorRef, request: ActorRef) extends TestStep(testCase, request) with ServerTestStep {

  // Runs once per instance at construction, so each new step numbers its outgoing messages from
  // the start.
  ObjectFactory.SendMessageId.reset

  private def sendAlive() {
    log.debug("sendAlive")
    // Each send takes the next id, so call order fixes ids; for example, in sessionOpened
    // configuration gets id n and status gets n+1.
    distributorRef ! ADD(ObjectFactory.createAlive(localId, remoteId, ObjectFactory.SendMessageId.nextId, ObjectFactory.createTimeStamp))
  }

  private def sendConfiguration() {
    log.debug("sendConfiguration")
    distributorRef ! ADD(ObjectFactory.createConfigurationUpdate(localId, remoteId, ObjectFactory.SendMessageId.nextId, ObjectFactory.createTimeStamp))
  }

  private def sendStatus() {
    log.debug("sendStatus")
    distributorRef ! ADD(ObjectFactory.createStatusUpdate(localId, remoteId, ObjectFactory.SendMessageId.nextId, ObjectFactory.createTimeStamp))
  }

  /**
   * Stops the alive timer, clears the distributor and resets both id counters before returning to
   * receive, so a later open-session starts from the same state as a fresh step.
   */
  private def reset(): Unit = {
    log.debug("become receive")
    ObjectFactory.SendMessageId.reset
    ObjectFactory.ReceiveMessageId.reset
    aliveTimeOutRef ! "Stop"
    distributorRef ! RESET
    context.become(receive)
  }

  // a http post /request with a open session must receive (response)
  override def receive: Receive = {
    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Path(`localPath`), _, _, _), _) =>
      val sr = new SoapRequest(log, request)
      val acknowledge = sr.createResponse(localId, remoteId, false, timeDifference)
      sendResponse(cont, acknowledge)
      // The acknowledge is tested by substring, so any response text containing ACCEPTED counts as
      // accepted.
      if (acknowledge.contains("ACCEPTED")) {
        if (sr.isOpenSession) {
          distributorRef ! RESET
          aliveTimeOutRef ! "Start"
          context.become(sessionOpened)
        } else reset
      } else if (sr.isCloseSession) {

      } else reset
    case msg => log.debug(s"Unhandled message: $msg")
  }

  // http post /request with subscribe must receive (response)
  // http post /request with closeSession must receive (response)
  // http post /request with request must receive (response)
  // http post /request with other message must receive (response)
  def sessionOpened: Receive = {
    // Here TIMEOUT is only logged, while in subscribed it fails the step.
    case TIMEOUT =>
      log.info("TIMEOUT")
    case ALIVE_TIMEOUT =>
      log.info("ALIVE_TIMEOUT")
      sendAlive
    case SEND_REQUEST(o) =>
      aliveTimeOutRef ! "Reset"
      sendRequest(o)
    // The same request handling as in receive, except that true is passed to createResponse where
    // receive passes false.
    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Path(`localPath`), _, _, _), _) =>
      val sr = new SoapRequest(log, request)
      val acknowledge = sr.createResponse(localId, remoteId, true, timeDifference)
      sendResponse(cont, acknowledge)
      if (acknowledge.contains("ACCEPTED")) {
        // Only an accepted subscribe moves on to subscribed; any other accepted request fails the
        // step, a FAILURE resets, and any other acknowledge keeps the current state.
        if (sr.isSubscribe) {
          sendConfiguration
          sendStatus
          log.debug("become subscribed")
          context.become(subscribed)
        } else failed()
      } else if (acknowledge.contains("FAILURE")) {
        reset
      }
    // Replies to outbound requests: accepted ones go to the distributor as RETURN_RESPONSE, and
    // any other reply resets to receive.
    case response: HttpResponse =>
      val soapResponse = createSoapResponse(response)
      if (soapResponse.isAccepted) distributorRef ! RETURN_RESPONSE(soapResponse)
      else reset
    case msg => log.debug(s"Unhandled message: $msg")
  }

  // http post /request with subscribe must receive (response)
  // http post /request with closeSession must receive (response)
  // http post /request with request must receive (response)
  // http post /request with other message must receive (response)
  def subscribed: Receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()
    case ALIVE_TIMEOUT =>
      log.info("ALIVE_TIMEOUT")
      sendAlive
    // Tells the alive timer to Reset before forwarding the request.
    case SEND_REQUEST(o) =>
      aliveTimeOutRef ! "Reset"
      sendRequest(o)
    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Path(`localPath`), _, _, _), _) =>
      val soapRequest = new SoapRequest(log, request)
      val acknowledge = soapRequest.createResponse(localId, remoteId, true, timeDifference)
      sendResponse(cont, acknowledge)
      // In this state only an accepted close-session finishes the step, and any other accepted
      // request fails it.
      if (acknowledge.contains("ACCEPTED")) {
        if (soapRequest.isCloseSession) {
          finished
        } else {
          failed()
        }
      } else if (acknowledge.contains("FAILURE")) {
        reset
      }
    case response: HttpResponse =>
      val soapResponse = createSoapResponse(response)
      if (soapResponse.isAccepted) { distributorRef ! RETURN_RESPONSE(soapResponse) }
      else reset
    case msg => log.debug(s"Unhandled message: $msg")
  }
}
