/*
 * An Akka actor that plays the server side of a test: it walks a SOAP session through three
 * receive states, first waiting for an open-session request, then for a subscribe and then for a
 * close-session. Each POST to localPath is answered with an acknowledgement built from the
 * request, and the acknowledgement's text decides whether the actor advances, fails the test or
 * resets to its start. Outgoing messages are queued on distributorRef with ADD. The alive timer is
 * started when a session opens, sent "Reset" on every outgoing request and stopped by reset(). The
 * count field ties sendConfiguration to sendStatus.
 */
package sandbox.testsuite.server.testcase4_1_8

import akka.actor.{Props, ActorRef}
import galleza._
import sandbox.testsuite.common.{SEND_REQUEST, RETURN_RESPONSE, RESET, ADD, ALIVE_TIMEOUT}
import sandbox.testsuite.{ReqCont, TestStep, ServerTestStep, TIMEOUT}
import spray.http.{HttpRequest, HttpResponse, Uri}
import spray.http.HttpMethods._

object TestStepsFor_4_1_8 {
  def props(testCase: ActorRef, request: ActorRef) =
    Props(classOf[TestStepsFor_4_1_8],testCase, request)
}

class TestStepsFor_4_1_8(testCase: ActorRef, request:ActorRef) extends TestStep(testCase, request) with ServerTestStep {
  /**
   * Stays 0 until the first configuration update has been sent. Once it is 1, later configuration
   * updates use the current timestamp and status updates are no longer suppressed.
   */
  var count = 0
  // Outgoing message ids restart each time an actor of this class is created.
  ObjectFactory.SendMessageId.reset

  private def sendAlive() = {
    log.debug("sendAlive")
    distributorRef ! ADD(ObjectFactory.createAlive(localId,remoteId,
      ObjectFactory.SendMessageId.nextId, ObjectFactory.createTimeStamp))
  }

  private def sendConfiguration() = {
    log.debug("sendConfiguration")
    // The first call, with count 0, sends a future timestamp and raises count to 1. Every later
    // call sends the current timestamp.
    count match {
      case 0 => {
        distributorRef ! ADD(ObjectFactory.createConfigurationUpdate(localId,remoteId,
          ObjectFactory.SendMessageId.nextId, ObjectFactory.createFutureTimeStamp))
        count += 1
      }
      case _ => distributorRef ! ADD(ObjectFactory.createConfigurationUpdate(localId,remoteId,
        ObjectFactory.SendMessageId.nextId(), ObjectFactory.createTimeStamp))
    }
  }

  private def sendStatus() = {
    count match {
      case 0 => ()
      case _ => {
        log.debug("sendStatus")
        distributorRef ! ADD(ObjectFactory.createStatusUpdate(localId, remoteId,
          ObjectFactory.SendMessageId.nextId, ObjectFactory.createTimeStamp))
      }
    }
  }

  /**
   * Returns the actor to its initial state by restarting both id counters, stopping the alive
   * timer and sending RESET to the distributor. count is left unchanged.
   */
  private def reset() = {
    log.debug("become receive")
    ObjectFactory.SendMessageId.reset
    ObjectFactory.ReceiveMessageId.reset
    aliveTimeOutRef ! "Stop"
    distributorRef ! (RESET)
    context.become(receive)
  }

  override def receive: Receive = {

    /**
     * DVM Test Document 4.1.8-1
     */
    case reqCont @ ReqCont(httpRequest @ HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) => {
      val request = new SoapRequest(log,httpRequest)
      val acknowledge = request.createResponse(localId,remoteId,false,timeDifference)
      sendResponse(reqCont,acknowledge)
      // Only an accepted open-session request moves the actor on. Any other outcome goes back
      // through reset().
      if (acknowledge.contains("ACCEPTED")) {
        if (request.isOpenSession) {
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

    case msg => log.debug("Unhandled message: " + msg)
  }

  def sessionOpened: Receive = {

    /**
     * DVM Test Document 4.1.8-2
     */
    case TIMEOUT => {
      log.info("TIMEOUT")
    }

    /**
     * DVM3 Test Centre sends ALIVE
     */
    case ALIVE_TIMEOUT => {
      log.info("ALIVE_TIMEOUT")
      sendAlive()
    }

    case SEND_REQUEST(request) => {
      // Each outgoing request tells the alive timer to reset before the request is sent.
      aliveTimeOutRef ! "Reset"
      sendRequest(request)
    }
    /**
     * DVM Test Document 4.1.8-3
     */
    case reqCont @ ReqCont(httpRequest @ HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) => {
      val request = new SoapRequest(log,httpRequest)
      val acknowledge = request.createResponse(localId,remoteId,true,timeDifference)
      sendResponse(reqCont,acknowledge)
      if (acknowledge.contains("ACCEPTED")) {
        if (request.isSubscribe) {
          sendConfiguration()
          sendStatus()
          log.debug("become subscribed")
          context.become(subscribed)
        } else {
          failed()
        }
      } else {
        // A non-accepted acknowledgement resets the actor only if it contains FAILURE. Any other
        // rejection leaves the state as it is.
        if (acknowledge.contains("FAILURE")) reset()
      }
    }

    /**
     * DVM Test Document 4.1.8-5
     */
    case response: HttpResponse => {
      val soapResponse = createSoapResponse(response)
      // An accepted response is forwarded to the distributor, and a rejected one resets the
      // session.
      soapResponse.isAccepted match {
        case true => {
          distributorRef ! RETURN_RESPONSE(soapResponse)
        }
        case false => reset()
      }
    }

    case msg => {
      log.debug("Unhandled message: " + msg)
    }

  }

  def subscribed: Receive = {

    case TIMEOUT => {
      log.info("TIMEOUT")
      failed()
    }

    /**
     * DVM3 Test Centre sends ALIVE
     */
    case ALIVE_TIMEOUT => {
      log.info("ALIVE_TIMEOUT")
      sendAlive()
    }

    case SEND_REQUEST(request) => {
      aliveTimeOutRef ! "Reset"
      sendRequest(request)
    }

    /**
     * DVM Test Document 4.1.8-4
     */
    case reqCont @ ReqCont(httpRequest @ HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) => {
      val request = new SoapRequest(log,httpRequest)
      val acknowledge = request.createResponse(localId,remoteId,true,timeDifference)
      sendResponse(reqCont,acknowledge)
      if (acknowledge.contains("ACCEPTED")) {
        // An accepted close-session request finishes the test. Any other accepted request fails
        // it.
        if (request.isCloseSession) {
          finished()
        } else {
          failed()
        }
      } else {
        if (acknowledge.contains("FAILURE")) {
          reset()
        }
      }
    }

    /**
     * DVM Test Document 4.1.8-5
     */
    case response: HttpResponse => {
      val soapResponse = createSoapResponse(response)
      soapResponse.isAccepted match {
        case true => {
          distributorRef ! RETURN_RESPONSE(soapResponse)
        }
        case false => reset()
      }
    }

    case msg => {
      log.debug("Unhandled message: " + msg)
    }
  }

}
