/*
 * Drives one server-side test case as an actor with three receive states: `receive` waits for an
 * open-session SOAP request, `sessionOpened` waits for a subscribe request, and `subscribed`
 * expects a close-session request. Outgoing messages are queued by sending `ADD` to
 * `distributorRef`. The alive timer is started when a session opens and restarted whenever a
 * request goes out. A rejected acknowledgement or a non-accepted HTTP response calls `reset()`,
 * which drops back to `receive` with the message ids cleared.
 */
package sandbox.testsuite.server.testcase4_1_4

import akka.actor.{ActorRef, Props}
import spray.http._
import HttpMethods._
import sandbox.testsuite.common._
import galleza.ObjectFactory._
import sandbox.testsuite.{ReqCont, ServerTestStep, TIMEOUT, TestStep}
import galleza._

object TestStepsFor_4_1_4 {
  def props(testCase: ActorRef, request: ActorRef): Props = Props(classOf[TestStepsFor_4_1_4], testCase, request)
}

class TestStepsFor_4_1_4(testCase: ActorRef, request: ActorRef) extends TestStep(testCase: ActorRef, request: ActorRef) with ServerTestStep {

  private def sendAlive(): Unit = {
    log.debug("sendAlive")
    distributorRef ! ADD(
      createAlive(
        localId,
        remoteId,
        SendMessageId.nextId,
        createTimeStamp)
    )
  }

  /**
   * Starts at 0 and becomes 1 after the first configuration update; `reset()` leaves it alone, so
   * only the first subscribe in the actor's life uses `fakeRemoteId`.
   */
  var count = 0
  // Runs in the constructor, so each new actor numbers its outgoing messages from a fresh counter.
  SendMessageId.reset

  private def sendConfiguration(): Unit = {
    log.debug("sendConfiguration")
    // On the first subscribe, count is 0, so the update is addressed to `fakeRemoteId` and count
    // becomes 1. Later subscribes after a reset go to `remoteId`.
    count match {
      case 0 =>
        distributorRef ! ADD(
          createConfigurationUpdate(
            localId,
            fakeRemoteId,
            SendMessageId.nextId,
            createTimeStamp)
        )
        count += 1
      case _ =>
        distributorRef ! ADD(
          createConfigurationUpdate(
            localId,
            remoteId,
            SendMessageId.nextId,
            createTimeStamp)
        )
    }
  }

  private def sendStatus(): Unit = {
    // Sends only when count is non-zero. Because `sendConfiguration` runs first and raises count,
    // the first subscribe already sees 1 here and sends the status.
    count match {
      case 0 =>
      case _ =>
        log.debug("sendStatus")
        distributorRef ! ADD(
          createStatusUpdate(
            localId,
            remoteId,
            SendMessageId.nextId,
            createTimeStamp)
        )
    }
  }

  /**
   * Stops the alive timer and clears the distributor queue before switching state, so no alive or
   * queued message leaks into the next session.
   */
  private def reset(): Unit = {
    log.debug("become receive")
    SendMessageId.reset
    ReceiveMessageId.reset
    aliveTimeOutRef ! "Stop"
    distributorRef ! RESET
    context.become(receive)
  }

  override def receive: Receive = {
    case reqCont @ ReqCont(HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) =>
      val sr = new SoapRequest(log, reqCont.request)
      // The acknowledgement is sent back before it is inspected; the state change depends only on
      // whether its text contains "ACCEPTED".
      val acknowledge = sr.createResponse(localId, remoteId, false, timeDifference)
      sendResponse(reqCont, acknowledge)
      acknowledge.contains("ACCEPTED") match {
        case true  =>
          sr.isOpenSession match {
            case true  =>
              distributorRef ! RESET
              aliveTimeOutRef ! "Start"
              context.become(sessionOpened)
            case false =>
              reset()
          }
        case false =>
          reset()
      }
    case msg =>
      log.debug(s"Unhandled message: $msg")
  }

  def sessionOpened: Receive = {
    // A timeout is ignored while waiting for the subscribe request, unlike in `subscribed`, where
    // it fails the test.
    case TIMEOUT =>
      log.info("TIMEOUT")
    // doNothing
    case ALIVE_TIMEOUT =>
      log.info("ALIVE_TIMEOUT")
      // Alive送信
      sendAlive()
    case SEND_REQUEST(r) =>
      aliveTimeOutRef ! "Reset"
      sendRequest(r)
    case reqCont @ ReqCont(HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) =>
      val sr = new SoapRequest(log, reqCont.request)
      val acknowledge = sr.createResponse(localId, remoteId, true, timeDifference)
      sendResponse(reqCont, acknowledge)
      acknowledge.contains("ACCEPTED") match {
        case true  =>
          sr.isSubscribe match {
            case true  =>
              sendConfiguration()
              sendStatus()
              log.debug("become subscribed")
              context.become(subscribed)
            case false =>
              failed()
          }
        // Neither ACCEPTED nor FAILURE: stays in this state without change.
        case false if acknowledge.contains("FAILURE") =>
          reset()
        case _ =>
      }
    // These are replies to this actor's own requests. An accepted reply is handed back to the
    // distributor.
    case response: HttpResponse =>
      val soapResponse = createSoapResponse(response)
      soapResponse.isAccepted match {
        case true  =>
          distributorRef ! RETURN_RESPONSE(soapResponse)
        case false =>
          reset()
      }
    case msg =>
      log.debug(s"Unhandled message: $msg")
  }

  def subscribed: Receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()
    case ALIVE_TIMEOUT =>
      log.info("ALIVE_TIMEOUT")
      // Alive送信
      sendAlive()
    case SEND_REQUEST(r) =>
      aliveTimeOutRef ! "Reset"
      sendRequest(r)
    case reqCont @ ReqCont(HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) =>
      val soapRequest = new SoapRequest(log, reqCont.request)
      val acknowledge = soapRequest.createResponse(localId, remoteId, true, timeDifference)
      sendResponse(reqCont, acknowledge)
      acknowledge.contains("ACCEPTED") match {
        case true  =>
          // Once subscribed, the only accepted request that passes is a close-session request; any
          // other accepted request fails the test.
          soapRequest.isCloseSession match {
            case true  =>
              finished
            case false =>
              failed()
          }
        case false if acknowledge.contains("FAILURE") =>
          reset()
        case _ =>
      }
    case response: HttpResponse =>
      val soapResponse = createSoapResponse(response)
      soapResponse.isAccepted match {
        case true  =>
          distributorRef ! RETURN_RESPONSE(soapResponse)
        case false =>
          reset()
      }
    case msg =>
      log.debug(s"Unhandled message: $msg")
  }

}
