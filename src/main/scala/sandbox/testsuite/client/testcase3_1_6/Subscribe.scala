/*
 * Test step actor that, once created, sends a Subscribe message with the given message number and
 * passes only if the HTTP response counts as a failure. A timeout or any other response fails the
 * step, POSTs arriving on the local path get the default reply, and anything else is only logged.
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

object Subscribe {

  def props(testCase: ActorRef, request: ActorRef, messageId: Int): Props =
    Props(classOf[Subscribe], testCase, request, messageId)

}

class Subscribe(testCase: ActorRef, request: ActorRef, messageId: Int) extends TestStep(testCase, request) with ClientTestStep {

  override def receive: Receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()
    case response: HttpResponse =>
      // the step passes only if the response is a failure
      if (isFailure(response))
        finished
      else
        failed()

    case cont @ ReqCont(HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), headers, entity, protocol), handler) =>
      defaultResponse(cont)
    case other =>
      log.debug(s"Unhandled message: $other")
  }

  // Sent from the constructor, so the request leaves as soon as the actor starts.
  sendRequest(ObjectFactory.createSubscribe(localId, remoteId, messageId, ObjectFactory.createTimeStamp()))

}
