/*
 * Serializes SOAP requests to one target actor. ADD sends a request at once only when the queue
 * was empty, and RETURN_RESPONSE drops the head and sends the next request. A child TimeOut actor
 * is armed on each send and cancelled on a response or RESET. Its TIMEOUT is only forwarded to the
 * target, so the head stays queued. While the queue is non-empty, its head is the request most
 * recently sent.
 */
package sandbox.testsuite.common

import akka.actor.{Actor, ActorLogging, ActorRef, Props}
import galleza._
import sandbox.testsuite.TIMEOUT

case class ADD(request: String)
case class SEND_REQUEST(request: String)
case class RETURN_RESPONSE(response: SoapResponse)

case object RESET

object Distributor {
  /**
   * The arguments are passed positionally through classOf, so their order must match the
   * constructor.
   */
  def props(actorRef: ActorRef, updateTimeout: Int): Props = Props(classOf[Distributor], actorRef, updateTimeout)
}

// Sends queued requests to actorRef one at a time, waiting for a response or a timeout before the next one
class Distributor(actorRef: ActorRef, updateTimeout: Int) extends Actor with ActorLogging {
  val timeOutRef = context.actorOf(TimeOut.props(self), "timeOut")

  private var requests: List[String] = Nil

  private def sendRequest(): Unit = {
    // Callers must ensure requests is non-empty, since head throws on Nil.
    val request = requests.head
    val soapRequest = new SoapRequest(requests.head)
    timeOutRef ! StartTimer(updateTimeout)
    log.debug(s"Send request: ${soapRequest.messageType}")
    actorRef ! SEND_REQUEST(request)
  }

  def appendToRequests(request: String): Unit = {
    requests = requests :+ request
  }

  override def receive: Receive = {
    // Because of the guard, a TIMEOUT arriving after RESET falls through to the catch-all case and
    // is only logged.
    case TIMEOUT if requests.nonEmpty =>
      val soapRequest = new SoapRequest(requests.head)
      log.debug(s"TIMEOUT for sending ${soapRequest.messageType}")
      actorRef ! TIMEOUT

    case RESET =>
      timeOutRef ! CancelTimer
      log.debug("RESET list")
      requests.foreach { r =>
        val soapRequest = new SoapRequest(r)
        log.debug(s"Remove: ${soapRequest.messageType}")
      }
      requests = Nil

    case ADD(request) =>
      val soapRequest = new SoapRequest(request)
      if (requests.isEmpty) {
        log.debug(s"ADD request: ${soapRequest.messageType} to empty list")
        appendToRequests(request)
        sendRequest()
      }
      else {
        log.debug(s"ADD request: ${soapRequest.messageType} to pending list")
        appendToRequests(request)
      }

    case RETURN_RESPONSE(response) if requests.nonEmpty =>
      timeOutRef ! CancelTimer
      val soapRequest = new SoapRequest(requests.head)
      log.debug(s"Received RESPONSE for request: ${soapRequest.messageType}")
      // The head is removed only here, so a late response after a timeout still advances the
      // queue.
      requests = requests.tail
      if (requests.nonEmpty)
        sendRequest()

    case msg =>
      log.debug(s"Unhandled message: $msg")
  }
}
