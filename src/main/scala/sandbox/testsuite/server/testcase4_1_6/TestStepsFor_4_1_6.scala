/*
 * A server-side test step actor that is driven by messages and moves through three receive states.
 * In receive it waits for an accepted open-session request. In sessionOpened it sends an alive
 * message on each ALIVE_TIMEOUT and waits for an accepted subscribe, which it answers with a
 * configuration update and a status update through distributorRef. In subscribed an accepted
 * close-session finishes the step. A FAILURE acknowledgement or a non-accepted HTTP response calls
 * reset, which restarts the message ids, stops the alive timer, clears the distributor and
 * switches back to receive.
 */
package sandbox.testsuite.server.testcase4_1_6

import akka.actor._
import sandbox.testsuite._
import galleza.ObjectFactory.{SendMessageId, createAlive, createConfigurationUpdate, createStatusUpdate, createTimeStamp}
import sandbox.testsuite.common._
import spray.http._

object TestStepsFor_4_1_6 {
  def props(testCase: ActorRef, request: ActorRef) =
    Props(classOf[TestStepsFor_4_1_6], testCase: ActorRef, request: ActorRef)
}

/**
  * Tests the sending of a alive signal by the server, after the client has send a opensession
  */
class TestStepsFor_4_1_6(testCase: ActorRef, request: ActorRef) extends TestStep(testCase, request) with ServerTestStep {

  /**
   * Set to 1 by the first configuration update and never lowered afterwards, so a non-zero value
   * means a configuration update has gone out; sendStatus checks it.
   */
  var count = 0

  // Runs once when the actor is constructed, so outgoing message ids start fresh for each step
  // instance.
  SendMessageId.reset()

  private def sendAlive(): Unit = {
    log.debug("sendAlive")
    distributorRef ! ADD(createAlive(localId, remoteId, SendMessageId.nextId, createTimeStamp))
  }

  private def sendConfiguration(): Unit = {
    log.debug("sendConfiguration")
    // Only the first configuration update carries the fixed id 100, without drawing from
    // SendMessageId; later ones take the next id.
    count match {
      case 0 =>
        distributorRef ! ADD(createConfigurationUpdate(localId, remoteId, 100, createTimeStamp))
        count = count +1
      case _ =>
        distributorRef ! ADD(createConfigurationUpdate(localId, remoteId, SendMessageId.nextId, createTimeStamp))
    }
  }

  // The status update is only sent once a configuration update has gone out
  private def sendStatus(): Unit = {
    if (count != 0) {
      log.debug("sendStatus")
      distributorRef ! ADD(createStatusUpdate(localId, remoteId, SendMessageId.nextId, createTimeStamp))
    }
  }

  private def reset() {
    log.debug("become receive")
    SendMessageId.reset()
    galleza.ObjectFactory.ReceiveMessageId.reset()

    // Stops the alive timer and clears the distributor before switching back to receive, where
    // ALIVE_TIMEOUT and SEND_REQUEST fall through to the unhandled log.
    aliveTimeOutRef ! "Stop"
    distributorRef ! RESET
    context.become(receive)
  }

  override def receive: Receive = {
    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), _, _, _), _) => {
      val sr = new galleza.SoapRequest(log, request)
      // The flag passed to createResponse here is false, while both later states pass true.
      val acknowledge = sr.createResponse(localId, remoteId, false, timeDifference)
      sendResponse(cont, acknowledge)
      if (acknowledge.contains("ACCEPTED")) {
        if (sr.isOpenSession) {
          distributorRef ! RESET
          // The alive timer starts only after an accepted open-session, and its ALIVE_TIMEOUT
          // messages drive sendAlive.
          aliveTimeOutRef ! "Start"
          context.become(sessionOpened)
        } else reset()
      } else reset()
    }
    case x => log.debug("Unhandled message: " + x)
  }

  def sessionOpened: Receive = {
    case TIMEOUT => log.info("TIMEOUT")
    case ALIVE_TIMEOUT => {
      log.info("ALIVE_TIMEOUT")
      sendAlive()
    }
    case SEND_REQUEST(r) => {
      // Every outgoing request resets the alive timer before it is sent.
      aliveTimeOutRef ! "Reset"
      sendRequest(r)
    }
    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), _, _, _), _) => {
      val sr = new galleza.SoapRequest(log, request)
      val acknowledge = sr.createResponse(localId, remoteId, true, timeDifference)
      sendResponse(cont, acknowledge)
      // When the acknowledgement holds neither ACCEPTED nor FAILURE, the answer is still sent and
      // the state is left unchanged.
      if(acknowledge.contains("ACCEPTED")) {
        if(sr.isSubscribe) {
          sendConfiguration()
          sendStatus()
          log.debug("become subscribed")
          context.become(subscribed)
        } else failed()
      } else if(acknowledge.contains("FAILURE")) reset()
    }
    // Responses to requests this step sent: accepted ones go back to the distributor, and any
    // other response resets the run.
    case r @ HttpResponse(_, _, _, _) => {
      val soapResponse = createSoapResponse(r)
      if(soapResponse.isAccepted) {
        distributorRef ! RETURN_RESPONSE(soapResponse)
      } else reset()
    }
    case x => log.debug("Unhandled message: " + x)
  }

  def subscribed: Receive = {
    // In sessionOpened a TIMEOUT is only logged, but once subscribed it fails the step.
    case TIMEOUT => {
      log.info("TIMEOUT")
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
      val soapRequest = new galleza.SoapRequest(log, request)
      val acknowledge = soapRequest.createResponse(localId, remoteId, true, timeDifference)
      sendResponse(cont, acknowledge)

      // An accepted request of any other kind than close-session is answered and fails the step;
      // a REJECTED one is answered and leaves the state unchanged.
      if(acknowledge.contains("ACCEPTED")) {
        if(soapRequest.isCloseSession) {
          finished()
        } else failed()
      } else if(acknowledge.contains("FAILURE")) {
        reset()
      }
    }
    case r @ HttpResponse(_, _, _, _) => {
      val soapResponse = createSoapResponse(r)
      soapResponse.isAccepted match {
        case true => {
          distributorRef ! RETURN_RESPONSE(soapResponse)
        }
        case false => reset()
      }
    }
    case x => log.debug("Unhandled message: " + x)
  }
}
