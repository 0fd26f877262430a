/*
 * Drives one client-side session test as an Akka actor whose behaviour is swapped with context
 * become as the exchange advances: OpenSession, then Subscribe, optionally ServiceStart,
 * ServiceUpdate and ServiceStop, and CloseSession once an Alive arrives. Each outgoing request
 * goes through sendRequest after starting a timer on a child TimeOut actor; the next HttpResponse
 * cancels it, and expiry comes back as TIMEOUT. Incoming POSTs on localPath are parsed by
 * SoapRequest and answered with the acknowledgement it builds, and the request's kind picks the
 * next state. A failed response check, a bad acknowledgement or a timeout calls reset, which
 * restarts both message-id sequences and begins again with OpenSession.
 */
package sandbox.testsuite.client.testcase_100

import akka.actor.{ActorRef, Props}
import galleza.SoapRequest
import sandbox.testsuite._
import sandbox.testsuite.common.{CancelTimer, StartTimer, TimeOut}
import spray.http.Uri.Path
import spray.http._

object ReferentieClient {

  /**
   * Props built from the class and the two refs, which are handed reflectively to the constructor
   * in the same order (testCase, request).
   */
  def props(testCase: ActorRef, request: ActorRef) = Props(classOf[ReferentieClient], testCase, request)
}

/**
 * Testcase: referentie
 *
 * OpenSession/CloseSession
 *
 */
class ReferentieClient(testCase: ActorRef, request: ActorRef) extends TestStep(testCase, request) with ClientTestStep {

  /**
   * This step starts and cancels its timers only through timeOutRef.
   */
  override val timer = null

  /**
   * Child timer created with self as its target and a fixed name, so one per actor instance. It
   * must be initialised before the next line, because vals initialise in order and sendOpenSession
   * sends to it.
   */
  val timeOutRef = context.actorOf(TimeOut.props(self), "timeOut")
  // Runs during construction, so the first OpenSession goes out as soon as the actor is created,
  // while the initial receive behaviour is active.
  sendOpenSession()

  /**
   * Both id counters are reset before sendOpenSession so the new OpenSession takes the first id of
   * a fresh sequence. The initial behaviour is then restored whichever state called reset.
   */
  def reset() = {
    galleza.ObjectFactory.SendMessageId.reset()
    galleza.ObjectFactory.ReceiveMessageId.reset()
    sendOpenSession()
    context become receive
  }

  def sendOpenSession() = {
    // Every send method starts the timer before its request. The current state's HttpResponse
    // branch cancels it, and if nothing arrives in time its TIMEOUT branch resets.
    timeOutRef ! StartTimer(10)
    sendRequest(galleza.ObjectFactory.createOpenSession(localId, remoteId, galleza.ObjectFactory.SendMessageId.nextId(), galleza.ObjectFactory.createTimeStamp()))
  }
  def sendSubscribe() = {
    timeOutRef ! StartTimer(10)
    sendRequest(galleza.ObjectFactory.createSubscribe(localId, remoteId, galleza.ObjectFactory.SendMessageId.nextId(), galleza.ObjectFactory.createTimeStamp()))
  }
  def sendStartService(serviceObjectId: String) = {
    val serviceType = galleza.ObjectFactory.getServiceType(serviceObjectId)
    timeOutRef ! StartTimer(10)
    sendRequest(galleza.ObjectFactory.createServiceStartRequest(localId, remoteId, galleza.ObjectFactory.SendMessageId.nextId(), galleza.ObjectFactory.createTimeStamp(), serviceType, serviceObjectId))
  }
  def sendUpdateService(serviceObjectId: String) = {
    val serviceType = galleza.ObjectFactory.getServiceType(serviceObjectId)
    timeOutRef ! StartTimer(10)
    sendRequest(galleza.ObjectFactory.createServiceUpdateRequest(localId, remoteId, galleza.ObjectFactory.SendMessageId.nextId(), galleza.ObjectFactory.createTimeStamp(), serviceType, serviceObjectId))
  }
  def sendStopService(serviceObjectId: String) = {
    val serviceType = galleza.ObjectFactory.getServiceType(serviceObjectId)
    // The timer starts before the type check. For a type outside the list no stop request is sent,
    // yet a timer still runs and serviceUpdated still moves to serviceStopped.
    timeOutRef ! StartTimer(10)
    // only known service types get a stop request
    serviceType match {
      case "SPECIFIC_SERVICE" | "TRAFFIC_SERVICE" | "INFORMATION_SERVICE" | "REROUTING_SERVICE" =>
        sendRequest(galleza.ObjectFactory.createServiceStopRequest(localId, remoteId, galleza.ObjectFactory.SendMessageId.nextId(), galleza.ObjectFactory.createTimeStamp(), serviceType, serviceObjectId))
      case _ =>
    }
  }
  def sendCloseSession() = {
    timeOutRef ! StartTimer(10)
    sendRequest(galleza.ObjectFactory.createCloseSession(localId, remoteId, galleza.ObjectFactory.SendMessageId.nextId(), galleza.ObjectFactory.createTimeStamp()))
  }

  // initial state
  override def receive: Receive = {

    // In the initial state a timeout first sends a CloseSession, with no timer of its own and an
    // id from the old sequence. Only then does reset reopen the session.
    case TIMEOUT =>
      log.info("TIMEOUT")
      // send a CloseSession
      sendRequest(galleza.ObjectFactory.createCloseSession(localId, remoteId, galleza.ObjectFactory.SendMessageId.nextId(), galleza.ObjectFactory.createTimeStamp()))
      reset()

    // Any HttpResponse here cancels the timer, whichever request it answers. An accepted one leads
    // to Subscribe and the subscribed state, anything else to reset.
    case response: HttpResponse =>

      timeOutRef ! CancelTimer
      if (isAccepted(response)) {
        sendSubscribe()
        context become subscribed
      }
      else reset()

    // request from VM
    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Path(path), _, _, _), _) if localPath == path =>
      val soapRequest = new SoapRequest(log, request)
      // sessionExists = false because no session is open in this state. Only an ACCEPTED
      // acknowledgement is returned; otherwise the test resets without replying to cont.
      val acknowledge = soapRequest.createResponse(localId, remoteId, sessionExists = false, timeDifference)
      // handle
      if (acknowledge.contains("ACCEPTED")) {
        sendResponse(cont, acknowledge)
      }
      else reset()

    case msg => log.debug(s"Unhandled message: $msg")
  }

  /**
   * Both ACCEPTED and REJECTED acknowledgements are returned to the VM. With useStartService, a
   * status update moves on to ServiceStart; without it, an Alive closes the session at once. Any
   * other request is acknowledged and the state stays.
   */
  def subscribed: Receive = {

    case TIMEOUT =>
      log.info("TIMEOUT")
      reset()

    case response: HttpResponse =>
      timeOutRef ! CancelTimer
      if (!isAccepted(response)) reset()

    // request from VM
    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Path(path), _, _, _), _) if localPath == path =>
      val soapRequest = new SoapRequest(log, request)
      val acknowledge = soapRequest.createResponse(localId, remoteId, sessionExists = true, timeDifference)
      if (acknowledge.contains("ACCEPTED") || acknowledge.contains("REJECTED")) {
        sendResponse(cont, acknowledge)
        // state transition
        if (useStartService) {
          if (soapRequest.isStatusUpdate) {
            // send ServiceStartRequest
            sendStartService(serviceObjectId)
            // state transition
            context become serviceStarted
          }
        }
        else {
          if (soapRequest.isAlive) {
            // send CloseSession
            sendCloseSession()
            // state transition
            context become receive
          }
        }
      }
      // error in request
      else {
        // An acknowledgement that is neither ACCEPTED nor REJECTED is still sent back, then the
        // test restarts.
        sendResponse(cont, acknowledge)
        reset()
      }

    case msg => log.debug(s"Unhandled message: $msg")

  }

  def serviceStarted: Receive = {

    case TIMEOUT =>
      log.info("TIMEOUT")
      reset()

    // receive HTTP Response
    case response: HttpResponse =>
      timeOutRef ! CancelTimer
      // This state checks the reply with isNonFatal, where every other state uses isAccepted.
      if (!isNonFatal(response)) reset()

    // request from VM
    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Path(path), _, _, _), _) if localPath == path =>
      val soapRequest = new SoapRequest(log, request)
      val acknowledge = soapRequest.createResponse(localId, remoteId, sessionExists = true, timeDifference)
      if (acknowledge.contains("ACCEPTED") || acknowledge.contains("REJECTED")) {
        sendResponse(cont, acknowledge)
        // state transition
        if (useUpdateServiceAndStop) {
          if (soapRequest.isStatusUpdate) {
            // send ServiceUpdateRequest
            sendUpdateService(serviceObjectId)
            // state transition
            context become serviceUpdated
          }
        }
        else {
          if (soapRequest.isAlive) {
            // send CloseSession
            sendCloseSession()
            // state transition
            context become receive
          }
        }
      }
      // close
      else {
        sendResponse(cont, acknowledge)
        reset()
      }

    case msg => log.debug(s"Unhandled message: $msg")
  }

  def serviceUpdated: Receive = {

    case TIMEOUT =>
      log.info("TIMEOUT")
      reset()

    // receive HTTP Response
    case response: HttpResponse =>
      timeOutRef ! CancelTimer
      if (!isAccepted(response)) reset()

    // request from VM
    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Path(path), _, _, _), _) if localPath == path =>
      val soapRequest = new SoapRequest(log, request)
      // Here only ACCEPTED continues, so a REJECTED acknowledgement is returned and then resets
      // the test. A service response to the update triggers the stop request.
      val acknowledge = soapRequest.createResponse(localId, remoteId, sessionExists = true, timeDifference)
      // accepted
      if (acknowledge.contains("ACCEPTED")) {
        sendResponse(cont, acknowledge)
        // state transition
        if (soapRequest.isServiceResponse) {
          // send ServiceStopRequest
          sendStopService(serviceObjectId)
          // state transition
          context become serviceStopped
        }
      }
      // error
      else {
        sendResponse(cont, acknowledge)
        reset()
      }

    case msg => log.debug(s"Unhandled message: $msg")
  }

  def serviceStopped: Receive = {

    case TIMEOUT =>
      log.info("TIMEOUT")
      reset()

    // receive HTTP Response
    case response: HttpResponse =>
      timeOutRef ! CancelTimer
      if (!isAccepted(response)) reset()

    // request from VM
    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Path(path), _, _, _), _) if localPath == path =>
      val soapRequest = new SoapRequest(log, request)
      val acknowledge = soapRequest.createResponse(localId, remoteId, sessionExists = true, timeDifference)
      // accepted
      if (acknowledge.contains("ACCEPTED")) {
        sendResponse(cont, acknowledge)
        // state transition
        if (soapRequest.isStatusUpdate) {
          // No request is sent on this transition, so no timer runs while waiting for the Alive.
          context become awaitingAlive
        }
      }
      // error
      else {
        sendResponse(cont, acknowledge)
        reset()
      }

    case msg => log.debug(s"Unhandled message: $msg")
  }

  /**
   * An Alive triggers CloseSession and a return to the initial behaviour. The reply to that
   * CloseSession is then handled by receive's HttpResponse branch, which sends Subscribe if the
   * reply is accepted.
   */
  def awaitingAlive: Receive = {

    case TIMEOUT =>
      log.info("TIMEOUT")
      reset()

    // receive HTTP Response
    case response: HttpResponse =>
      timeOutRef ! CancelTimer
      if (!isAccepted(response)) reset()

    // request from VM
    case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Path(path), _, _, _), _) if localPath == path =>
      val soapRequest = new SoapRequest(log, request)
      val acknowledge = soapRequest.createResponse(localId, remoteId, sessionExists = true, timeDifference)
      // accepted
      if (acknowledge.contains("ACCEPTED")) {
        sendResponse(cont, acknowledge)
        // state transition
        if (soapRequest.isAlive) {
          // send CloseSession
          sendCloseSession()
          // state transition
          context become receive
        }
      }
      // error
      else {
        sendResponse(cont, acknowledge)
        reset()
      }

    case msg => log.debug(s"Unhandled message: $msg")
  }

}
