/*
 * Test step actor that, on construction, sends an OpenSession request carrying fakeLocalId in
 * place of localId, together with remoteId and messageId. Only a rejected HttpResponse calls
 * finished(), while an accepted response or a TIMEOUT calls failed(). POST requests arriving on
 * localPath are answered with defaultResponse, and other messages are logged at debug level.
 */
package sandbox.testsuite.client.testcase3_1_4

import akka.actor.{Props, ActorRef}
import sandbox.testsuite.ClientTestStep
import spray.http.Uri.Path
import spray.http._
import galleza.ObjectFactory
import sandbox.testsuite.{ReqCont, TIMEOUT, TestStep}

object OpenSession {
  // constructor Props
  def props(testCase: ActorRef, request: ActorRef, messageId: Int): Props =
    Props(classOf[OpenSession], testCase, request, messageId)
}

class OpenSession(testCase: ActorRef, request: ActorRef, messageId: Int)
  extends TestStep(testCase, request) with ClientTestStep {

  override def receive: Receive = {

    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    case response: HttpResponse =>
      if(isRejected(response)){
        finished()
      } else {
        failed()
      }

    // incoming requests
    case cont @ ReqCont(HttpRequest(HttpMethods.POST, Path(`localPath`), _, _, _), _) =>
      defaultResponse(cont)

    case msg =>
      log.debug(s"Unhandled message: $msg")
  }

  // send an OpenSession request with the fake local id
  sendRequest(ObjectFactory.createOpenSession(fakeLocalId, remoteId, messageId, ObjectFactory.createTimeStamp))
}
