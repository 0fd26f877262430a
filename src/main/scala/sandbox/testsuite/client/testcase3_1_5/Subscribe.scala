/*
 * Checks that a Subscribe request is rejected. A rejected reply finishes the step, while an
 * accepted reply or a TIMEOUT fails it.
 */
package sandbox.testsuite.client.testcase3_1_5

import akka.actor.{Props, ActorRef}
import galleza.ObjectFactory
import sandbox.testsuite.ClientTestStep
import sandbox.testsuite.{TestStep, ReqCont, TIMEOUT}
import spray.http.Uri.Path
import spray.http.{HttpMethods, HttpRequest, HttpResponse}

object Subscribe {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int) = Props(classOf[Subscribe], testCase, request, messageId)
}

class Subscribe(testCase: ActorRef, request: ActorRef, messageId: Int) extends TestStep(testCase, request) with ClientTestStep {

  override def receive = {

    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()
    case response: HttpResponse =>
      if (isRejected(response))
        finished()
      else
        failed()

    // POSTs to localPath get the default reply, and all other messages are only logged.
    case cont @ ReqCont(HttpRequest(HttpMethods.POST, Path(`localPath`), _, _, _), _) =>
      defaultResponse(cont)
    case msg =>
      log.debug(s"Unhandled message: $msg")
  }

  // As constructor code, this sends the Subscribe once the actor is created, built from the local
  // and remote ids, the passed message id and a new timestamp.
  sendRequest(
    ObjectFactory.createSubscribe(
      localId,
      remoteId,
      messageId,
      ObjectFactory.createTimeStamp))
}
