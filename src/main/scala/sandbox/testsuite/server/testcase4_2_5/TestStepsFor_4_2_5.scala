/*
 * Plays the server side of a session and answers each POST to localPath according to the current
 * state. In receive, an accepted open-session request starts the alive timer and switches to
 * sessionOpened. There, an accepted subscribe triggers a configuration update and a status update,
 * then switches to subscribed. In subscribed, an accepted service start request gets a rejection,
 * a close-session request finishes the step, and other accepted requests fail it. Outgoing
 * messages go through distributorRef, numbered by ObjectFactory.SendMessageId.
 */
package sandbox.testsuite.server.testcase4_2_5

import akka.actor.{ActorRef, Props}
import galleza.{ObjectFactory, SoapRequest}
import sandbox.testsuite._
import sandbox.testsuite.common._
import spray.http.{HttpRequest, HttpResponse}
import spray.http.HttpMethods._
import spray.http.Uri.Path

/**
 * test steps for checking correct behaviour for not accepted service start requests
 *
 * @param testCase reference to the parent
 * @param request reference to the server
 */
class TestStepsFor_4_2_5(testCase: ActorRef, request: ActorRef) extends TestStep(testCase, request) with ServerTestStep {

  import context._

  // The send counter restarts when the actor is created, so this step numbers its outgoing
  // messages from the counter's initial value.
  ObjectFactory.SendMessageId.reset()

  private def sendAlive(): Unit = {
    log.debug("sendAlive")
    distributorRef ! ADD(ObjectFactory.createAlive(localId, remoteId, ObjectFactory.SendMessageId.nextId(), ObjectFactory.createTimeStamp()))
  }

  private def sendConfiguration(): Unit = {
    log.debug("sendConfiguration")
    distributorRef ! ADD(ObjectFactory.createConfigurationUpdate(localId, remoteId, ObjectFactory.SendMessageId.nextId(), ObjectFactory.createTimeStamp()))
  }

  private def sendStatus(): Unit = {
    log.debug("sendStatus")
    distributorRef ! ADD(ObjectFactory.createStatusUpdate(localId, remoteId, ObjectFactory.SendMessageId.nextId(), ObjectFactory.createTimeStamp()))
  }

  // clears the message ids, stops the alive timer and falls back to the initial state
  private def reset(): Unit = {
    log.debug("become receive")
    ObjectFactory.SendMessageId.reset()
    ObjectFactory.ReceiveMessageId.reset()
    aliveTimeOutRef ! "Stop"
    distributorRef ! RESET
    // After falling back, any request other than an accepted open-session request resets again.
    context.become(receive)
  }

  override def receive: Receive = {
    case req@ReqCont(HttpRequest(POST, Path(`localPath`), _, _, _), _) =>
      val sr = new SoapRequest(log, req.request)

      // The third argument is false only in this initial state; sessionOpened and subscribed pass
      // true.
      val acknowledge = sr.createResponse(localId, remoteId, false, timeDifference)
      sendResponse(req, acknowledge)

      // An accepted request that does not open a session still resets, so only an accepted
      // open-session request leaves this state.
      if (acknowledge.contains("ACCEPTED"))
        if (sr.isOpenSession) {
          distributorRef ! RESET
          aliveTimeOutRef ! "Start"
          context.become(sessionOpened)
        } else {
          reset()
        }
      else reset()

    case m =>
      log.debug(s"Unhandled message: $m")
  }

  def sessionOpened: Receive = {
    // Here a TIMEOUT is only logged, while subscribed fails the step on it.
    case TIMEOUT =>
      log.info("TIMEOUT")

    case ALIVE_TIMEOUT =>
      log.info("ALIVE_TIMEOUT")
      sendAlive()

    case SEND_REQUEST(r) =>
      // The alive timer is told to reset before each outgoing request.
      aliveTimeOutRef ! "Reset"
      sendRequest(r)

    case req@ReqCont(HttpRequest(POST, Path(`localPath`), _, _, _), _) =>
      val sr = new SoapRequest(log, req.request)

      val acknowledge = sr.createResponse(localId, remoteId, true, timeDifference)
      sendResponse(req, acknowledge)

      // An acknowledgement that is neither ACCEPTED nor FAILURE leaves the state unchanged.
      if (acknowledge.contains("ACCEPTED"))
        if (sr.isSubscribe) {
          sendConfiguration()
          sendStatus()

          log.debug("become subscribed")
          context.become(subscribed)
        } else failed()
      else if (acknowledge.contains("FAILURE"))
        reset()

    case response: HttpResponse =>
      val soapResponse = createSoapResponse(response)

      // Only accepted responses are handed back to the distributor; any other response resets the
      // session.
      if (soapResponse.isAccepted)
        distributorRef ! RETURN_RESPONSE(soapResponse)
      else
        reset()

    case m =>
      log.debug(s"Unhandled message: $m")
  }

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

    case req@ReqCont(HttpRequest(POST, Path(`localPath`), _, _, _), _) =>
      val soapRequest = new SoapRequest(log, req.request)

      val acknowledge = soapRequest.createResponse(localId, remoteId, true, timeDifference)

      // Unlike the earlier states, the acknowledgement is sent inside each branch, because a
      // service start request is answered differently.
      if (acknowledge.contains("ACCEPTED"))
        if (soapRequest.isCloseSession) {
          sendResponse(req, acknowledge)
          finished()
        } else if (soapRequest.isServiceStartRequest) {
          // The accepted acknowledgement is never sent for a service start request; resetVars runs
          // and rejectedResponse replies instead.
          resetVars(soapRequest)
          rejectedResponse(req)
        } else {
          sendResponse(req, acknowledge)
          failed()
        }
      else if (acknowledge.contains("FAILURE")) {
        sendResponse(req, acknowledge)
        reset()
      } else sendResponse(req, acknowledge)

    case response: HttpResponse =>
      val soapResponse = createSoapResponse(response)

      // we don't check for warnings here
      if (soapResponse.isNonFatal)
        distributorRef ! RETURN_RESPONSE(soapResponse)
      else {
        reset()
      }

    case m =>
      log.debug(s"Unhandled message: $m")

  }
}

object TestStepsFor_4_2_5 {
  def props(testCase: ActorRef, request: ActorRef) = Props(classOf[TestStepsFor_4_2_5], testCase, request)
}
