/*
 * Runs the server side of test case 4.2.3 as an actor that moves through three behaviours:
 * receive, sessionOpened and subscribed. Each behaviour answers POSTs to localPath with a SOAP
 * acknowledgement and chooses the next behaviour from it. An accepted open session starts the
 * alive timer, and an accepted subscribe sends a configuration update and a status update. After
 * that, a service start request or a close session ends the run. Outgoing messages draw ids from
 * the shared ObjectFactory.SendMessageId counter, so the counter is reset at construction and in
 * reset().
 */
package sandbox.testsuite.server.testcase4_2_3

import akka.actor.{ActorRef, Props}
import sandbox.testsuite._
import sandbox.testsuite.common._
import spray.http.{HttpMethods, HttpRequest, HttpResponse}
import spray.http.Uri.Path
import galleza._

/**
 * Server test steps implementation. Covers following server test case:
 *
 * 4.2.3 open, configuration update and status update,
 *       service request with duration and close
 */
object TestStepsFor_4_2_3 {
  /**
   * The arguments are passed reflectively through classOf, so their order must match the
   * constructor's parameters.
   */
  def props(testCase: ActorRef, request: ActorRef): Props =
    Props(classOf[TestStepsFor_4_2_3], testCase, request)
}

class TestStepsFor_4_2_3(testCase: ActorRef, request: ActorRef) extends TestStep(testCase, request) with ServerTestStep {
  // Runs once per actor instance, so ids for this run start from the counter's reset value.
  ObjectFactory.SendMessageId.reset

  private def sendAlive() = {
    log.debug("sendAlive")
    // Each alive takes the next send id and a fresh timestamp, and is queued on the distributor
    // with ADD.
    distributorRef ! ADD(ObjectFactory.createAlive(localId, remoteId, ObjectFactory.SendMessageId.nextId, ObjectFactory.createTimeStamp))
  }

  private def sendConfiguration() = {
    log.debug("sendConfiguration")
    distributorRef ! ADD(ObjectFactory.createConfigurationUpdate(localId, remoteId, ObjectFactory.SendMessageId.nextId, ObjectFactory.createTimeStamp))
  }

  private def sendStatus() = {
    log.debug("sendStatus")
    distributorRef ! ADD(ObjectFactory.createStatusUpdate(localId, remoteId, ObjectFactory.SendMessageId.nextId, ObjectFactory.createTimeStamp))
  }

  /**
   * Helper method that resets SendMessageId and ReceiveMessageId, stops
   * aliveTimeOutRef, sets distributor into default state and changes behaviour to receive.
   */
  private def reset() = {
    log.debug("become receive")
    ObjectFactory.SendMessageId.reset
    ObjectFactory.ReceiveMessageId.reset
    // Stops the alive timer first, so no ALIVE_TIMEOUT reaches the actor after it returns to the
    // initial behaviour.
    aliveTimeOutRef ! "Stop"
    distributorRef ! RESET
    context.become(receive)
  }

  /**
   * Initial behaviour
   */
  override def receive: Receive = {
    case resp @ ReqCont(request @ HttpRequest(HttpMethods.POST, Path(`localPath`), _, _, _), _) => {
      val soapRequest = new SoapRequest(log, request)
      // Passes false in the initial behaviour; both later behaviours pass true.
      val acknowledge = soapRequest.createResponse(localId, remoteId, false, timeDifference)
      sendResponse(resp, acknowledge)
      // Any other outcome, whether the request is not accepted or is accepted but is not an open
      // session, restarts the test through reset().
      if (acknowledge.contains("ACCEPTED")){
        if(soapRequest.isOpenSession){
          distributorRef ! RESET
          aliveTimeOutRef ! "Start"
          context.become(sessionOpened)
        } else {
            reset()
        }
      } else {
        reset()
      }
    }
    case m => log.debug(s"Unhandled message: $m")
  }

  /**
   * State entered after session has been opened
   */
  def sessionOpened: Receive = {
    // In this state TIMEOUT is only logged, but in subscribed it fails the test.
    case TIMEOUT => log.info("TIMEOUT") // do nothing
    case ALIVE_TIMEOUT =>
      log.info("ALIVE_TIMEOUT")
      sendAlive()
    case SEND_REQUEST(r) =>
      // The alive timer is reset whenever a request is sent.
      aliveTimeOutRef ! "Reset"
      sendRequest(r)
    case resp @ ReqCont(request @ HttpRequest(HttpMethods.POST, Path(`localPath`), _, _, _), _) => {
      val soapRequest = new SoapRequest(log, request)
      val acknowledge = soapRequest.createResponse(localId, remoteId, true, timeDifference)
      sendResponse(resp, acknowledge)
      if (acknowledge.contains("ACCEPTED")){
        if(soapRequest.isSubscribe){
          sendConfiguration()
          sendStatus()
          log.debug("become subscribed")
          context.become(subscribed)
        } else {
            failed()
        }
      } else if (acknowledge.contains("FAILURE")) {
        reset()
      }
    }
    case httpResponse: HttpResponse =>
      val soapResponse = createSoapResponse(httpResponse)
      // Before subscription only accepted responses are passed back, and any other response resets
      // the test.
      if(soapResponse.isAccepted) {
        distributorRef ! RETURN_RESPONSE(soapResponse)
      } else {
        reset()
      }
    case m => log.debug(s"Unhandled message: $m")
  }

  /**
   * State entered after subscription
   */
  def subscribed: Receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()
    case ALIVE_TIMEOUT =>
      log.info("ALIVE_TIMEOUT")
      sendAlive()
    case SEND_REQUEST(r) =>
      aliveTimeOutRef ! "Reset"
      sendRequest(r)
    case resp @ ReqCont(request @ HttpRequest(HttpMethods.POST, Path(`localPath`), _, _, _), _) => {
      val soapRequest = new SoapRequest(log, request)
      val acknowledge = soapRequest.createResponse(localId, remoteId, true, timeDifference)
      sendResponse(resp, acknowledge)

      if (acknowledge.contains("ACCEPTED")){
        if(soapRequest.isCloseSession){
          finished()
        } else if(soapRequest.isServiceStartRequest){
          // save request parameters
          resetVars(soapRequest)
          // configure service to answer with a wrong service response
          serviceRef ! ConfigService(true)
          // The service starts only when the requested objectId matches this test's objectId, and
          // it is given the request's duration as an Int.
          if(soapRequest.objectId.equals(objectId)) {
            // start service
            serviceRef ! StartService(soapRequest.requestId, soapRequest.duration.toInt)
          } else {
            // On a mismatch, a REJECTED service response carrying the request id is queued
            // instead.
            distributorRef ! ADD(ObjectFactory.createServiceResponse(soapRequest.requestId, "REJECTED", objectType, objectId))
          }
        } else {
          failed()
        }
      } else if (acknowledge.contains("FAILURE")) {
        reset()
      }
    }
    case httpResponse: HttpResponse =>
      val soapResponse = createSoapResponse(httpResponse)
      // After subscription the check is looser: any non-fatal response is passed back, and only
      // fatal ones reset the test.
      if(soapResponse.isNonFatal) {
        distributorRef ! RETURN_RESPONSE(soapResponse)
      } else {
        reset()
      }
    case m => log.debug(s"Unhandled message: $m")
  }
}
