/*
 * Actor test step that sends a service-start request at construction, built from getType's result
 * and objectId. It finishes only if isRejected accepts the HTTP response; any other response or
 * TIMEOUT fails it. POSTs to localPath that arrive meanwhile get defaultResponse.
 */
package sandbox.testsuite.client.testcase3_1_12

import akka.actor.{Props, ActorRef}
import galleza.ObjectFactory
import sandbox.testsuite._
import spray.http.HttpMethods._
import spray.http.{HttpRequest, HttpResponse, Uri}

object ServiceStartRequest {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int) = Props(classOf[ServiceStartRequest], testCase, request, messageId)
}

class ServiceStartRequest (testCase: ActorRef, request: ActorRef, messageId: Int) extends TestStep (testCase, request) with ClientTestStep {
  /**
   * This must come before sendRequest below, because constructor statements run in order.
   */
  val objectType = getType

  sendRequest (ObjectFactory.createServiceStartRequest(localId, remoteId, messageId, ObjectFactory.createTimeStamp, objectType, objectId))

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
