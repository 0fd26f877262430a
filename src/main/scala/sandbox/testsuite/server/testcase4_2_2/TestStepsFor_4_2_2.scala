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
  def props(testCase: ActorRef, request: ActorRef): Props = Props(classOf[TestStepsFor_4_2_2], testCase, request)
}

// server test case 4.2.2
class TestStepsFor_4_2_2(testCase: ActorRef, request: ActorRef) extends TestStep(testCase, request) with ServerTestStep {

  import context._
  // Message ids restart for every new step instance; nextId is drawn once per outgoing message.
  SendMessageId.reset
  
  private def sendAlive() = {
    log.debug("sendAlive")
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
   * Returning to receive clears both id counters, stops the alive timer and empties the
   * distributor, so a new session starts from scratch.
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
    implicit val timeout = Timeout(5 seconds)
    val future = ask(serviceRef, AskState).mapTo[String]
    // Await.result blocks this actor's thread and throws a TimeoutException if the state is not
    // back within 1 second, even though the ask itself allows 5.
    val result = Await.result(future, Duration(1, TimeUnit.SECONDS))
    result
  }

  override def receive = {

    // Start
    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), _, _, _), _) => {
      val sr = new SoapRequest(log, request) // a2
      val acknowledge = sr.createResponse(localId, remoteId, false, timeDifference) // a3
      // The acknowledgment is sent before its result is checked, so the peer gets a reply even
      // when it is rejected.
      sendResponse(cont, acknowledge) // a4
      if (acknowledge.contains("ACCEPTED")) { // a5
        if (sr.isOpenSession) { // a6
          distributorRef ! RESET // a6
          aliveTimeOutRef ! "Start"
          become(sessionOpened) // a6 -> b
        } else reset() // a7
      } else reset() // a8
    }

    case msg => log.debug(s"Unhandled message: ${msg}")
  }

  def sessionOpened: Receive = {

    // Handshake
    case TIMEOUT => { // b1a
      // In this state a TIMEOUT is only logged; after subscribing it ends the test with failed().
      log.info("TIMEOUT")
    }

    case ALIVE_TIMEOUT => { // b1b
      log.info("ALIVE_TIMEOUT")
      sendAlive() // b2
    }

    case SEND_REQUEST(r) => { // b3
      aliveTimeOutRef ! "Reset" // b4
      sendRequest(r) // b4
    }

    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), _, _, _), _) => { // b4
      val sr = new SoapRequest(log, request) // b5
      val acknowledge = sr.createResponse(localId, remoteId, true, timeDifference) // b5
      sendResponse(cont, acknowledge) // b6
      if (acknowledge.contains("ACCEPTED")) { // b7
        if (sr.isSubscribe) { // b8
          // Configuration and status are queued in this order before switching to subscribed.
          sendConfiguration() // b9
          sendStatus() // b10
          log.debug("become subscribed")
          become(subscribed) // b8 -> c
        } else failed() // b11
      } else if (acknowledge.contains("FAILURE")) reset() // b12
    }

    case response: HttpResponse => { // b13
      val soapResponse = createSoapResponse(response) // b14
      if (soapResponse.isAccepted) { // b15
        distributorRef ! RETURN_RESPONSE(soapResponse) // b16
      } else reset() // b17
    }

    case msg => log.debug(s"Unhandled message: ${msg}")
  }

  def subscribed: Receive = {

    // Data transfer
    case TIMEOUT => { // c1a
      log.info("TIMEOUT")
      failed()
    }

    case ALIVE_TIMEOUT => { // c1b
      log.info("ALIVE_TIMEOUT")
      sendAlive() // c2
    }

    case SEND_REQUEST(r) => { // c3
      aliveTimeOutRef ! "Reset" // c4
      sendRequest(r) // c4
    }

    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), _, _, _), _) => { // c4
      val soapRequest = new SoapRequest(log, request)
      val acknowledge = soapRequest.createResponse(localId, remoteId, true, timeDifference) // c5
      if (acknowledge.contains("ACCEPTED")) { // c7 
        if (soapRequest.isCloseSession) { // c8
          sendResponse(cont, acknowledge) // c9
          finished() // c10
        } else {
          if (soapRequest.isServiceStartRequest) { // c11
            resetVars(soapRequest)
            sendResponse(cont, acknowledge) // c13
            // The acknowledgment is already sent as accepted, so an objectId mismatch is reported
            // only by a REJECTED service response queued through the distributor.
            if (soapRequest.objectId.equals(objectId)) {
              serviceRef ! StartService(soapRequest.requestId, soapRequest.duration.toInt) // c12
            } else {
              distributorRef ! ADD(ObjectFactory.createServiceResponse(soapRequest.requestId, "REJECTED", objectType, objectId))
            }
          } else if (soapRequest.isServiceUpdateRequest) { // c14
            resetVars(soapRequest)
            sendResponse(cont, acknowledge) // c15
            serviceRef ! UpdateService(soapRequest.requestId, soapRequest.duration.toInt) // c16
          } else if (soapRequest.isServiceStopRequest) { // c17
            resetVars(soapRequest)
            val state = getState(serviceRef)
            if (state.equals("ON")) {
              sendResponse(cont, acknowledge) // c18
              serviceRef ! StopService // c19
            } else {
              // A service that is not "ON" gets the same acknowledgment with "ACCEPTED" rewritten
              // to "REJECTED", and no StopService is sent.
              sendResponse(cont, acknowledge.replace("ACCEPTED", "REJECTED")) // c21
            }
          } else {
            sendResponse(cont, acknowledge)
            failed() // c21
          }
        }
      } else if (acknowledge.contains("FAILURE")) { // c22
        sendResponse(cont, acknowledge) // c23
        reset() // c24  
      } else sendResponse(cont, acknowledge)
    }

    case response: HttpResponse => { // c25
      val soapResponse = createSoapResponse(response) // c26
      if (soapResponse.isAccepted) { // c27
        distributorRef ! RETURN_RESPONSE(soapResponse) // c28
      } else reset() // c29
    }

    case msg => log.debug(s"Unhandled message: ${msg}")
  }

}
