/*
 * First step of client test 3.1.7: construction sends an OpenSession stamped by
 * ObjectFactory.createOldTimeStamp rather than createTimeStamp; the step finishes only when
 * isFailure accepts the reply, and fails on a timeout or any other reply.
 */
package sandbox.testsuite.client.testcase3_1_7

import akka.actor.{ActorRef, Props}
import galleza.ObjectFactory
import sandbox.testsuite._
import spray.http.HttpMethods._
import spray.http.{HttpRequest, HttpResponse, Uri}

object OpenSession {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int): Props =
    Props(classOf[OpenSession], testCase, request, messageId)
}

/**
 * Client Testfall 3.1.7 (OpenSession)
 */
class OpenSession(testCase: ActorRef, request: ActorRef, messageId: Int) extends TestStep(testCase, request) with ClientTestStep {
  /** send OpenSession */
  sendRequest(ObjectFactory.createOpenSession(localId, remoteId, messageId, ObjectFactory.createOldTimeStamp))

  /**
   * Message handler
   */
  override def receive: Receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    case response: HttpResponse =>
      // The check is inverted: any reply for which isFailure is false fails the step.
      if (isFailure(response))
        finished
      else
        failed()

    // POSTs from the peer to localPath get defaultResponse; the verdict comes only from the
    // HttpResponse case above.
    case reqCont@ReqCont(HttpRequest(POST, Uri.Path(path), _, _, _), _) if path == localPath =>
      defaultResponse(reqCont)

    case msg: Any =>
      log.debug(s"Unhandled message: $msg")
  }
}
