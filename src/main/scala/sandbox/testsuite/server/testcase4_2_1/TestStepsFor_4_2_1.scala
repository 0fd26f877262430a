/*
 * An Akka actor test step that plays the server side of a SOAP session, moving through three
 * receive states: waiting for an open-session request, session opened and awaiting a subscribe,
 * and subscribed. Each POST to localPath is parsed into a SoapRequest and answered with an
 * acknowledgement, whose text decides whether to advance, fail or reset. Outgoing messages go to
 * distributorRef as ADD. The alive timer is started on session open, reset before each sent
 * request, and stopped on reset. Send ids come from the shared ObjectFactory counter.
 */
package sandbox.testsuite.server.testcase4_2_1

import akka.actor.{ActorRef, Props}

import spray.http.{HttpMethods, HttpRequest, HttpResponse, Uri}

import galleza._

import sandbox.testsuite.common._
import sandbox.testsuite.{ReqCont, ServerTestStep, TestStep, TIMEOUT}

object TestStepsFor_4_2_1 {
  /**
   * The constructor arguments are passed reflectively through classOf, so their order here must
   * match the class constructor.
   */
  def props(testCase: ActorRef, request: ActorRef): Props = Props(classOf[TestStepsFor_4_2_1], testCase, request)
}

class TestStepsFor_4_2_1(testCase: ActorRef, request: ActorRef) extends TestStep(testCase, request) with ServerTestStep {
  
  // Runs once at construction, so this actor's first outgoing message starts from a reset send id.
  ObjectFactory.SendMessageId.reset
  
  override def receive: Receive = {
    // Backticks make this compare against the existing localPath value instead of binding a new
    // name, so only POSTs to that exact path match.
    case reqCont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), _, _, _), _) =>
      val sr = new SoapRequest(log, request)
      // Passes false as the third argument, whereas both later states pass true.
      val acknowledge = sr.createResponse(localId, remoteId, false, timeDifference)
      sendResponse(reqCont, acknowledge)
      // Any acknowledgement without ACCEPTED, or an accepted request that is not an open-session,
      // goes through reset and stays in receive.
      if (acknowledge.contains("ACCEPTED")) {
        if (sr.isOpenSession) {
          distributorRef ! RESET
          aliveTimeOutRef ! "Start"
          context.become(sessionOpened)
        } else {
          reset
        }
      } else {
        reset
      }
    case unhandled => log.debug("Unhandled message: " + unhandled)
  }
  
  def sessionOpened: Receive = {
    // In this state a TIMEOUT is only logged, while in subscribed it fails the step.
    case TIMEOUT =>
      log.info("TIMEOUT")
    case ALIVE_TIMEOUT =>
      log.info("ALIVE_TIMEOUT")
      sendAlive
    case SEND_REQUEST(r) =>
      aliveTimeOutRef ! "Reset"
      sendRequest(r)
    case reqCont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), _, _, _), _) =>
      val sr = new SoapRequest(log, request)
      val acknowledge = sr.createResponse(localId, remoteId, true, timeDifference)
      sendResponse(reqCont, acknowledge)
      // An accepted request other than subscribe fails the step. An acknowledgement with neither
      // ACCEPTED nor FAILURE leaves the state unchanged.
      if (acknowledge.contains("ACCEPTED")) {
        if (sr.isSubscribe) {
          // Configuration then status are queued, and each takes the next send id in that order.
          sendConfiguration
          sendStatus
          log.debug("become subscribed")
          context.become(subscribed)
        } else {
          failed()
        }
      } else if (acknowledge.contains("FAILURE")){
        reset
      }
    case response: HttpResponse =>
      // Accepted responses are passed back to the distributor. Any other response resets the whole
      // session.
      val dvmResponse = createSoapResponse(response)
      if (dvmResponse.isAccepted) {
        distributorRef ! RETURN_RESPONSE(dvmResponse)
      } else {
        reset
      }
    case unhandled => log.debug("Unhandled message: " + unhandled)
  }
  
  def subscribed: Receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()
    case ALIVE_TIMEOUT =>
      log.info("ALIVE_TIMEOUT")
      sendAlive
    case SEND_REQUEST(r) =>
      aliveTimeOutRef ! "Reset"
      sendRequest(r)
    case reqCont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), _, _, _), _) =>
      val sr = new SoapRequest(log, request)
      val acknowledge = sr.createResponse(localId, remoteId, true, timeDifference)
      sendResponse(reqCont, acknowledge)
      if (acknowledge.contains("ACCEPTED")) {
        if (sr.isCloseSession) {
          finished
        } else if (sr.isServiceStartRequest) {
          resetVars(sr)
          // A service start for another object gets a REJECTED service response instead of
          // starting the service.
          if (sr.objectId.equals(objectId)) {
            serviceRef ! StartService(sr.requestId, sr.duration.toInt) 
          } else {
            distributorRef ! ADD(ObjectFactory.createServiceResponse(sr.requestId, "REJECTED", objectType, objectId))
          }
        } else {
          failed()
        }
      } else if (acknowledge.contains("FAILURE")){
        reset
      }
    case response: HttpResponse =>
      val dvmResponse = createSoapResponse(response)
      if (dvmResponse.isAccepted) {
        distributorRef ! RETURN_RESPONSE(dvmResponse)
      } else {
        reset
      }
    case unhandled => log.debug("Unhandled message: " + unhandled)
  }
  
  private def sendAlive(): Unit = {
    log.debug("sendAlive")
    distributorRef ! ADD(ObjectFactory.createAlive(localId, remoteId, ObjectFactory.SendMessageId.nextId, ObjectFactory.createTimeStamp))
  }
  
  private def sendConfiguration(): Unit = {
    log.debug("sendConfiguration")
    distributorRef ! ADD(ObjectFactory.createConfigurationUpdate(localId, remoteId, ObjectFactory.SendMessageId.nextId, ObjectFactory.createTimeStamp))
  }
  
  private def sendStatus(): Unit = {
    log.debug("sendStatus")
    distributorRef ! ADD(ObjectFactory.createStatusUpdate(localId, remoteId, ObjectFactory.SendMessageId.nextId, ObjectFactory.createTimeStamp))
  }

  /**
   * Returns to the initial state after clearing both id counters, stopping the alive timer and
   * resetting the distributor.
   */
  private def reset(): Unit = {
    log.debug("become receive")
    ObjectFactory.SendMessageId.reset
    ObjectFactory.ReceiveMessageId.reset
    aliveTimeOutRef ! "Stop"
    distributorRef ! RESET
    context.become(receive)
  }
  
}
