/*
 * Test step actor that, once created, sends a CloseSession message carrying the given message
 * number and then judges the reply. It passes only when the HTTP response is rejected. A timeout
 * or any other response fails it, POSTs arriving on the local path get the default reply, and
 * anything else is only logged.
 */
package sandbox.testsuite.client.testcase3_1_6

import akka.actor.ActorRef
import akka.actor.Props
import sandbox.testsuite.ClientTestStep
import sandbox.testsuite.TIMEOUT
import sandbox.testsuite.TestStep
import spray.http.HttpMethods
import spray.http.HttpResponse
import sandbox.testsuite.ReqCont
import spray.http.HttpRequest
import spray.http.Uri
import galleza.ObjectFactory

object CloseSession {

  def props(testCase: ActorRef, request: ActorRef, messageId: Int): Props =
    Props(classOf[CloseSession], testCase, request, messageId)

}

class CloseSession(testCase: ActorRef, request: ActorRef, messageId: Int) extends TestStep(testCase, request) with ClientTestStep {

  override def receive: Receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()
    case response: HttpResponse =>
      // the step passes only if the request is rejected
      if (isRejected(response))
        finished
      else
        failed()
    case cont @ ReqCont(HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), headers, entity, protocol), handler) =>
      defaultResponse(cont)
    case other =>
      log.debug(s"Unhandled message: $other")
  }

  // Runs in the constructor, so the request goes out as soon as the actor starts; localId and
  // remoteId are not defined here and come from the inherited types.
  sendRequest(ObjectFactory.createCloseSession(localId, remoteId, messageId, ObjectFactory.createTimeStamp()))

}
