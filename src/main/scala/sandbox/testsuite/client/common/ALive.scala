package sandbox.testsuite.client.common

import akka.actor.{ActorRef, Props}
import galleza.SoapRequest
import sandbox.testsuite._
import spray.http.HttpRequest
import spray.http.HttpMethods.POST
import spray.http.Uri.Path

/**
  * Wait for an ALive request.
  *
  * Test steps:
  *  - Wait for an ALive request
  *  - Respond with the default response
  */
object ALive {
  def props(testCase: ActorRef): Props =
    Props(classOf[ALive], testCase)
}

/**
 * No request actor is passed, since this step only answers requests from the SUT.
 */
class ALive(testCase: ActorRef) extends TestStep(testCase, null) with ClientTestStep {

  override def receive = {
    case TIMEOUT ⇒
      log.info("TIMEOUT")
      failed()
    case cont @ ReqCont(request @ HttpRequest(POST, Path(path), _, _, _), _) if localPath == path ⇒
      val soapRequest = new SoapRequest(log, request)
      // Every matching request gets the default response, but only an ALive request finishes the
      // step; others leave it waiting until TIMEOUT.
      defaultResponse(cont)
      if (soapRequest.isAlive) finished
    case m ⇒
      log.debug(s"Unhandled message: $m")
  }
}
