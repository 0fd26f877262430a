/*
 * Drives the server side of test case 4.1.5 as an actor with three behaviours. receive waits for
 * an accepted open-session SOAP request, sessionOpened waits for an accepted subscribe, and
 * subscribed waits for an accepted close-session, which finishes the step. Each POST to localPath
 * is answered through SoapRequest.createResponse and sendResponse before the behaviour changes.
 * Entering sessionOpened starts the alive timer; ALIVE_TIMEOUT then sends an alive message, and
 * each SEND_REQUEST resets that timer. Accepted HTTP responses go back to the distributor as
 * RETURN_RESPONSE, while rejected ones and FAILURE acknowledgements call reset, which returns to
 * receive.
 */
package sandbox.testsuite.server.testcase4_1_5

import akka.actor.{ActorRef, Props}
import sandbox.testsuite._
import sandbox.testsuite.common._
import spray.http.{HttpMethods, Uri}

class TestStepsFor_4_1_5(testCase: ActorRef, request: ActorRef) extends TestStep(testCase, request) with ServerTestStep {

  import spray.http._
  import galleza._

  /**
   * Counts configuration updates sent, but stops at 1. reset() does not clear it, so after a
   * return to receive every later configuration update uses localId.
   */
  var count: Int = 0
  // Restarts outgoing message ids for each new actor instance.
  ObjectFactory.SendMessageId.reset()

  private def sendAlive(): Unit = {
    log.debug("sendAlive")
    distributorRef ! ADD(ObjectFactory.createAlive(localId, remoteId, ObjectFactory.SendMessageId.nextId(), ObjectFactory.createTimeStamp()))
  }

  // The first configuration update is sent with the fake local id, later ones with the real one.
  private def sendConfiguration(): Unit = {
    log.debug("sendConfiguration")
    count match {
      case 0 =>
        distributorRef ! ADD(ObjectFactory.createConfigurationUpdate(fakeLocalId, remoteId, ObjectFactory.SendMessageId.nextId(), ObjectFactory.createTimeStamp()))
        count = count + 1
      case _ =>
        distributorRef ! ADD(ObjectFactory.createConfigurationUpdate(localId, remoteId, ObjectFactory.SendMessageId.nextId(), ObjectFactory.createTimeStamp()))
    }
  }

  private def sendStatus(): Unit = {
    // Runs right after sendConfiguration, which has already raised count from 0 to 1, so the
    // status update is sent even after the first configuration update.
    count match {
      case 0 =>
      case _ =>
        log.debug("sendStatus")
        distributorRef ! ADD(ObjectFactory.createStatusUpdate(localId, remoteId, ObjectFactory.SendMessageId.nextId(), ObjectFactory.createTimeStamp()))
    }
  }

  /**
   * Clears both message id counters, stops the alive timer, sends RESET to the distributor and
   * goes back to waiting for an open session.
   */
  private def reset(): Unit = {
    log.debug("become receive")
    ObjectFactory.SendMessageId.reset()
    ObjectFactory.ReceiveMessageId.reset()
    aliveTimeOutRef ! "Stop"
    distributorRef ! RESET
    context.become(receive)
  }

  override def receive: Receive = {
    case cont @ ReqCont(req @ HttpRequest(HttpMethods.POST, uri@Uri.Path(path), headers, entity, protocol), _) if localPath == path =>
      val soapRequest = new SoapRequest(log, req)
      val acknowledge = soapRequest.createResponse(localId, remoteId, false,

        timeDifference)

      sendResponse(cont, acknowledge)

      // Only an accepted open-session request moves on; any other request, accepted or not,
      // resets.
      if (acknowledge.contains("ACCEPTED")){
        if (soapRequest.isOpenSession) {
          distributorRef ! RESET
          aliveTimeOutRef ! "Start"
          context.become(sessionOpened)
        }
        else {
          reset()
        }
      }
      else {
        reset()
      }

    case x => log.debug(s"Unhandled message: $x")
  }

  def sessionOpened: Receive = {
    // In this behaviour a TIMEOUT is only logged, whereas subscribed fails on it.
    case TIMEOUT =>
      log.info("TIMEOUT")

    case ALIVE_TIMEOUT =>
      log.info("ALIVE_TIMEOUT")
      sendAlive()

    case SEND_REQUEST(request) =>
      aliveTimeOutRef ! "Reset"
      sendRequest(request)

    case cont @ ReqCont(req @ HttpRequest(HttpMethods.POST, uri@Uri.Path(path), headers, entity, protocol), _) if localPath == path =>
      val soapRequest = new SoapRequest(log, req)
      val acknowledge = soapRequest.createResponse(localId, remoteId, true,

        timeDifference)

      sendResponse(cont, acknowledge)

      // An acknowledgement with neither ACCEPTED nor FAILURE leaves the behaviour unchanged.
      if (acknowledge.contains("ACCEPTED")) {
        if (soapRequest.isSubscribe){
          sendConfiguration()
          sendStatus()
          log.debug("become subscribed")
          context.become(subscribed)
        }
        else {
          failed()
        }
      }
      else if (acknowledge.contains("FAILURE")) {
          reset()
      }

    case r @ HttpResponse(status, entity, headers, protocol) =>
      val response = createSoapResponse(r)
      if (response.isAccepted) {
        distributorRef ! RETURN_RESPONSE(response)
      } else {
        reset()
      }

    case x => log.debug(s"Unhandled message: $x")
  }

  def subscribed: Receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    case ALIVE_TIMEOUT =>
      log.info("ALIVE_TIMEOUT")
      sendAlive()

    case SEND_REQUEST(request) =>
      aliveTimeOutRef ! "Reset"
      sendRequest(request)

    case cont @ ReqCont(req @ HttpRequest(HttpMethods.POST, uri@Uri.Path(path), headers, entity, protocol), _) if localPath == path =>
      val soapRequest = new SoapRequest(log, req)
      val acknowledge = soapRequest.createResponse(localId, remoteId, true,

        timeDifference)
      sendResponse(cont, acknowledge)

      if (acknowledge.contains("ACCEPTED")) {
        // Only a close-session request completes the step; any other accepted request fails it.
        if (soapRequest.isCloseSession){
          finished()
        }
        else {
          failed()
        }
      }
      else if (acknowledge.contains("FAILURE")) {
        reset()
      }

    case r @ HttpResponse(status, entity, headers, protocol) =>
      val response = createSoapResponse(r)
      if (response.isAccepted) {
        distributorRef ! RETURN_RESPONSE(response)
      } else {
        reset()
      }

    case x => log.debug(s"Unhandled message: $x")
  }

}

object TestStepsFor_4_1_5 {
  def props(testCase: ActorRef, request: ActorRef): Props = Props(classOf[TestStepsFor_4_1_5], testCase, request)
}
