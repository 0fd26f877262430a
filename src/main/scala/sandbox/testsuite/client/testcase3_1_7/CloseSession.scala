/*
 * Second step of client test 3.1.7: construction sends a CloseSession stamped by
 * ObjectFactory.createTimeStamp; a reply passing isRejected finishes the step, while a timeout or
 * any other reply fails it.
 */
package sandbox.testsuite.client.testcase3_1_7

import akka.actor.{ActorRef, Props}
import galleza.ObjectFactory
import sandbox.testsuite._
import spray.http.HttpMethods._
import spray.http.{HttpRequest, HttpResponse, Uri}

object CloseSession {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int): Props =
    Props(classOf[CloseSession], testCase, request, messageId)
}

/**
 * Client Testfall 3.1.7 (CloseSession)
 */
class CloseSession(testCase: ActorRef, request: ActorRef, messageId: Int) extends TestStep(testCase, request) with ClientTestStep {
  /** send CloseSession */
  sendRequest(ObjectFactory.createCloseSession(localId, remoteId, messageId, ObjectFactory.createTimeStamp))

  /**
   * Message handler
   */
  override def receive: Receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    case response: HttpResponse =>
      if (isRejected(response))
        finished
      else
        failed()

    // POST requests to localPath are answered with defaultResponse, so the peer gets a reply
    // without this affecting the step's verdict.
    case reqCont@ReqCont(HttpRequest(POST, Uri.Path(path), _, _, _), _) if path == localPath =>
      defaultResponse(reqCont)

    // The catch-all keeps any other messages, such as POSTs to other paths, out of Akka's
    // unhandled-message handling; they are only logged at debug level.
    case msg: Any =>
      log.debug(s"Unhandled message: $msg")
  }
}
