/*
 * An actor that scripts one server-side test scenario as a chain of Akka behaviours. It answers
 * the first session-open POST with a fault and accepts the second, then sends configuration and
 * status once the client subscribes, and finishes when the client closes the session. Each
 * incoming SOAP POST to localPath is acknowledged through SoapRequest.createResponse, outgoing
 * messages are queued to distributorRef with ADD, and accepted HTTP replies to sent requests are
 * passed back as RETURN_RESPONSE. Message ids come from the SendMessageId and ReceiveMessageId
 * counters.
 */
package sandbox.testsuite.server.testcase4_1_2

import akka.actor._
import galleza.ObjectFactory._
import galleza._
import sandbox.testsuite.common._
import sandbox.testsuite.{ ReqCont, ServerTestStep, TIMEOUT, TestStep }
import spray.http.HttpMethods.POST
import spray.http.{ HttpRequest, HttpResponse, Uri }
import spray.httpx.SprayJsonSupport._

class TestStepsFor_4_1_2(testCase: ActorRef, request: ActorRef) extends TestStep(testCase, request) with ServerTestStep {
  // Restarts outgoing ids when the actor is built, so each run numbers its messages from the
  // start.
  SendMessageId.reset()

  private def sendAlive() = {
    log.debug("sendAlive")
    distributorRef ! ADD(createAlive(localId, remoteId, SendMessageId.nextId, createTimeStamp))
  }

  private def sendConfiguration() = {
    log.debug("sendConfiguration")
    distributorRef ! ADD(createConfigurationUpdate(localId, remoteId, SendMessageId.nextId, createTimeStamp))
  }

  private def sendStatus() = {
    log.debug("sendStatus")
    distributorRef ! ADD(createStatusUpdate(localId, remoteId, SendMessageId.nextId, createTimeStamp))
  }

  /**
   * Stops the alive timer and clears the distributor before switching back to receive, so the next
   * POST is again refused with a Fault.
   */
  private def reset() = {
    log.debug("become receive")
    SendMessageId.reset()
    ReceiveMessageId.reset()
    aliveTimeOutRef ! "Stop"
    distributorRef ! RESET
    context.become(receive)
  }

  override def receive: Receive = {
    //Port Open(C1)

    case r @ ReqCont(request @ HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) => {
      // Any POST to localPath in this first state is refused, whatever it contains.
      val sr = new SoapRequest(log, request)
      //SessionOpenRequest(C2)
      //Acknowledge(S3)
      failureResponse(r) //Fault(S4)
      context.become(secondOpenSession) //SessionOpenRequest(C5)
    }
    case m => log.debug(s"Unhandled message: $m")
  }

  def secondOpenSession: Receive = {
    case r @ ReqCont(request @ HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) => {
      val sr = new SoapRequest(log, request)
      val acknowledge = sr.createResponse(localId, remoteId, false, timeDifference)
      //Acknowledge(S7)
      sendResponse(r, acknowledge)
      // An accepted request that is not a session open resets the scenario, while a close that is
      // not accepted leaves the state unchanged.
      if (acknowledge.contains("ACCEPTED")) {
        if (sr.isOpenSession) {
          //SessionOpenResponse(C8)
          distributorRef ! RESET
          aliveTimeOutRef ! "Start"
          context.become(sessionOpened)
        } else {
          //SessionClose(C8)
          reset()
        }
      } else if (sr.isCloseSession) {
        //SessionClose(C8)
      } else {
        //Fault(C8)
        reset()
      }
    }
    case m => log.debug(s"Unhandled message: $m")
  }

  def sessionOpened: Receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
    case ALIVE_TIMEOUT =>
      log.info("ALIVE_TIMEOUT")
      sendAlive()
    case SEND_REQUEST(request) => {
      // An outgoing request restarts the alive timer, so Alive messages are sent only after a
      // quiet period.
      aliveTimeOutRef ! "Reset"
      sendRequest(request)
    }
    case r @ ReqCont(request @ HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) => {
      val sr = new SoapRequest(log, request)
      val acknowledge = sr.createResponse(localId, remoteId, true, timeDifference)

      sendResponse(r, acknowledge)
      if (acknowledge.contains("ACCEPTED")) {
        if (sr.isSubscribe) {
          //Configuration(S11)
          //Status(S12)
          sendConfiguration();
          sendStatus();
          log.debug("become subscribed")
          context.become(subscribed)
        } else {
          //Fault(S11)
          failed()
        }
      } else if (acknowledge.contains("FAILURE")) {
        //Fault(S11)
        reset()
      }
    }
    // A non-accepted reply to a request sent by this actor resets the whole scenario.
    case response: HttpResponse => {
      val soapResponse = createSoapResponse(response)
      if (soapResponse.isAccepted) {
        distributorRef ! RETURN_RESPONSE(soapResponse)
      } else {
        reset()
      }
    }
    case m => log.debug(s"Unhandled message: $m")
  }

  def subscribed: Receive = {
    // Here a TIMEOUT fails the test, whereas sessionOpened only logs it.
    case TIMEOUT => {
      log.info("TIMEOUT")
      failed()
    }
    case ALIVE_TIMEOUT => {
      log.info("ALIVE_TIMEOUT")
      sendAlive()
    }
    case SEND_REQUEST(request) => {
      aliveTimeOutRef ! "Reset"
      sendRequest(request)
    }
    case r @ ReqCont(request @ HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) => {
      val sr = new SoapRequest(log, request)
      val acknowledge = sr.createResponse(localId, remoteId, true, timeDifference)
      sendResponse(r, acknowledge)

      if (acknowledge.contains("ACCEPTED")) {
        // Only an accepted session close finishes the test; any other accepted request fails it.
        if (sr.isCloseSession) {
          //SessionCloseResponse()
          finished()
        } else {
          //Fault()
          failed()
        }
      } else if (acknowledge.contains("FAILURE")) {
        //Fault()
        reset()
      }
    }
    case response: HttpResponse => {
      val soapResponse = createSoapResponse(response)
      if (soapResponse.isAccepted) {
        distributorRef ! RETURN_RESPONSE(soapResponse)
      } else {
        reset()
      }
    }
    case m => log.debug(s"Unhandled message: $m")
  }

}

object TestStepsFor_4_1_2 {

  def props(testCase: ActorRef, request: ActorRef): Props = Props(classOf[TestStepsFor_4_1_2], testCase, request)
}
