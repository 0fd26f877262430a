/*
 * Actor test step that sends a close-session message once, when it is constructed, and then waits
 * for the reply. The step finishes only if isRejected accepts that HTTP response; any other
 * response, or TIMEOUT, fails it.
 */
package sandbox.testsuite.client.testcase3_1_12

import akka.actor.{Props, ActorRef}
import galleza.ObjectFactory
import sandbox.testsuite._
import spray.http.HttpMethods._
import spray.http.{HttpRequest, HttpResponse, Uri}

object CloseSession {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int) = Props(classOf[CloseSession], testCase, request, messageId)
}
class CloseSession (testCase: ActorRef, request: ActorRef, messageId: Int) extends TestStep (testCase, request) with ClientTestStep {
  // Incoming POSTs to localPath get defaultResponse and leave the outcome unchanged.
  sendRequest (ObjectFactory.createCloseSession(localId, remoteId, messageId, ObjectFactory.createTimeStamp))

  override def receive: Receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()
    case x: HttpResponse =>
      if (isRejected (x))
        finished
      else
        failed()
    case x: ReqCont =>
      x match {
        case ReqCont(HttpRequest(POST,Uri.Path(`localPath`),_,_,_),_) =>
          defaultResponse (x)
        case _ => log.debug (s"Unhandled message: $x")
      }
    case x@_ => log.debug (s"Unhandled message: $x")
  }
}
