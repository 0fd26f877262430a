package sandbox.testsuite.server.testcase4_1_7

import akka.actor.{ActorRef, Props}
import galleza.{ObjectFactory, SoapRequest}
import sandbox.testsuite._
import sandbox.testsuite.common._
import spray.http.{HttpRequest, HttpResponse, Uri}
import spray.http.HttpMethods._

object TestStepsFor_4_1_7 {
  def props(testCase: ActorRef, request: ActorRef) = Props(classOf[TestStepsFor_4_1_7], testCase, request)
}

/**
 * Testfall 4.1.7
 *
 * ## Subscribe mit anschließendem Unsubscribe ##
 */
class TestStepsFor_4_1_7(testCase: ActorRef, request: ActorRef) extends TestStep(testCase, request) with ServerTestStep {
  var count: Int = 0
  // ObjectFactory is a singleton, so its send counter is shared; restarting it here makes each new
  // step number its messages from the start.
  ObjectFactory.SendMessageId.reset()

  /**
   * sends a valide Alive message to the communication partner
   */
  private def sendAlive(): Unit = {
    log.debug("sendAlive")
    distributorRef ! ADD(
      ObjectFactory.createAlive(localId, remoteId, ObjectFactory.SendMessageId.nextId(), ObjectFactory.createTimeStamp())
    )
  }

  /**
   * sends a Configuration Update message to the communication partner
   * (the first one with an old time stamp)
   */
  private def sendConfiguration(): Unit = {
    log.debug("sendConfiguration")
    count match {
      case 0 =>
        distributorRef ! ADD(
          ObjectFactory.createConfigurationUpdate(localId, remoteId, ObjectFactory.SendMessageId.nextId(), ObjectFactory.createOldTimeStamp())
        )
        // Only the first ConfigurationUpdate carries the old time stamp. Later ones use the
        // current time, and the nonzero count also lets sendStatus send.
        count += 1
      case _ =>
        distributorRef ! ADD(
          ObjectFactory.createConfigurationUpdate(localId, remoteId, ObjectFactory.SendMessageId.nextId(), ObjectFactory.createTimeStamp())
        )
    }
  }

  /**
   * sends a Status Update message to the communication partner
   */
  private def sendStatus(): Unit = {
    if (count != 0) { //nur nachdem eine ConfigurationUpdate Nachricht gesendet wurde
      log.debug("sendStatus")
      distributorRef ! ADD(
        ObjectFactory.createStatusUpdate(localId, remoteId, ObjectFactory.SendMessageId.nextId(), ObjectFactory.createTimeStamp())
      )
    }
  }

  /**
   * become receive
   */
  private def reset(): Unit = {
    log.debug("become receive")
    // Both message counters restart so the next session numbers from the beginning again.
    ObjectFactory.SendMessageId.reset()
    ObjectFactory.ReceiveMessageId.reset()
    // Stops the alive timer and clears the distributor before falling back to receive, so nothing
    // from the dropped session is still sent afterwards.
    aliveTimeOutRef ! "Stop"
    distributorRef ! RESET
    context.become(receive)

  }

  /**
   * Initial state of the test step<br>
   * - Waits for a open session message request<br>
   * - Start it's own alive timer if it's accepted<br>
   */
  override def receive: Receive = {
    case cont @ ReqCont(HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) =>
      val soapRequest = new SoapRequest(log, cont.request)
      // The receive state passes false where the later states pass true.
      val acknowledge = soapRequest.createResponse(localId, remoteId, false, timeDifference)
      // The acknowledgement is answered before its content is evaluated, so the partner gets a
      // reply even if this step then resets.
      sendResponse(cont, acknowledge)

      if (acknowledge.contains("ACCEPTED")) {
        if (soapRequest.isOpenSession) {
          // The distributor is cleared before the alive timer starts for the new session.
          distributorRef ! RESET
          aliveTimeOutRef ! "Start"
          context.become(sessionOpened)
        } else {
          reset()
        }
      } else {
        reset()
      }

    case unknown => log.debug(s"Unhandled message: $unknown")
  }

  /**
   * Session is opened by a previous request<br>
   * - Sends periodically a alive check (automatically by its alive timer)<br>
   * - Waits for a subscribe message<br>
   */
  def sessionOpened: Receive = {
    // Here a TIMEOUT is only logged, but in subscribed it fails the test.
    case TIMEOUT =>
      log.info("TIMEOUT")

    case ALIVE_TIMEOUT =>
      log.info("ALIVE_TIMEOUT")
      sendAlive()

    case SEND_REQUEST(r) =>
      // Every outgoing request resets the alive timer.
      aliveTimeOutRef ! "Reset"
      sendRequest(r)

    case cont @ ReqCont(HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) =>
      val soapRequest = new SoapRequest(log, cont.request)
      val acknowledge = soapRequest.createResponse(localId, remoteId, true, timeDifference)
      sendResponse(cont, acknowledge)

      if (acknowledge.contains("ACCEPTED")) { //positive Quittung
        if (soapRequest.isSubscribe) {

          // Order matters: sendStatus only sends once sendConfiguration has raised count.
          sendConfiguration()
          sendStatus()
          log.debug("become subscribed")
          context.become(subscribed)

        } else {
          failed() //kein Subscribe
        }
      } else if (acknowledge.contains("FAILURE")) { //negative Quittung
        reset()
      }

    case response: HttpResponse =>
      val soapResponse = createSoapResponse(response)
      if (soapResponse.isAccepted) { // positive Quittung
        distributorRef ! RETURN_RESPONSE(soapResponse)
      } else { //negative Quittung
        // A rejected response to our own request ends the session and returns to receive.
        reset()
      }

    case unknown => log.debug(s"Unhandled message: $unknown")
  }

  /**
   * Session is subscribed<br>
   * - Client sends status update messages<br>
   * - Waits for a close session message<br>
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

    case cont @ ReqCont(HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) =>
      val soapRequest = new SoapRequest(log, cont.request)
      val acknowledge = soapRequest.createResponse(localId, remoteId, true, timeDifference)
      sendResponse(cont, acknowledge)

      if (acknowledge.contains("ACCEPTED")) { // positive Quittung
        if (soapRequest.isCloseSession) {
          finished()
        } else {
          failed() //kein Close Session
        }
      } else if (acknowledge.contains("FAILURE")) { //negative Quittung
        reset()
      }

    case response: HttpResponse =>
      val soapResponse = createSoapResponse(response)

      if (soapResponse.isAccepted) { // positive Quittung
        distributorRef ! RETURN_RESPONSE(soapResponse)
      } else { //negative Quittung
        reset()
      }

    case unknown => log.debug(s"Unhandled message: $unknown")
  }

}
