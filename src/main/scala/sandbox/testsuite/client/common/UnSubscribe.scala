/*
 * Actor test step that sends an unsubscribe message carrying the given message id as soon as it is
 * constructed. It finishes only if the HTTP response is accepted, and fails on a rejected response
 * or a TIMEOUT.
 */
package sandbox.testsuite.client.common

import akka.actor._
import galleza.ObjectFactory
import sandbox.testsuite._
import spray.http.HttpMethods._
import spray.http._

object UnSubscribe {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int): Props = Props(classOf[UnSubscribe], testCase, request, messageId)
}

class UnSubscribe(testCase: ActorRef, request: ActorRef, messageId: Int) extends TestStep(testCase, request) with ClientTestStep {
  // The call sits in the constructor, so the request goes out once, when the actor starts.
  sendRequest(ObjectFactory.createUnSubscribe(localId, remoteId, messageId, ObjectFactory.createTimeStamp))

  override def receive: Receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    case response: HttpResponse =>
      // Check the receipt confirmation
      if (isAccepted(response)) {
        finished()
      } else {
        failed()
      }

    case reqCont @ ReqCont(HttpRequest(POST, Uri.Path(`localPath`), headers, entity, protocol), handler) =>
      defaultResponse(reqCont)

    case msg =>
      log.debug(s"Unhandled message: $msg")
  }
}
