package sandbox.testsuite.client.common

import akka.actor.{ActorRef, Props}
import galleza.SoapRequest
import sandbox.testsuite._
import spray.http.{HttpRequest, HttpResponse}
import spray.http.HttpMethods.POST
import spray.http.Uri.Path

object OnlyALive {
  def props(testCase: ActorRef): Props = Props(classOf[OnlyALive], testCase)
}

/**
  * Expect the SUT to send only an A'live request.
  *
  * Test steps:
  *  - Wait for a request and respond with the default response
  *  - Fail if the request is not an A'live request
  *
  * @param testCase reference to the [[sandbox.testsuite.TestCase TestCase]] actor
  */
class OnlyALive(testCase: ActorRef) extends TestStep(testCase, null) with ClientTestStep {
  override def receive = {
    case TIMEOUT ⇒
      log.info("TIMEOUT")
      failed()
    // An accepted response is ignored and does not finish the step; only a non-accepted one fails
    // it.
    case response: HttpResponse ⇒
      if (!isAccepted(response)) failed()
    case cont @ ReqCont(request @ HttpRequest(POST, Path(path), _, _, _), _) if localPath == path ⇒
      val soapRequest = new SoapRequest(log, request)
      // Respond before judging, so the SUT gets an answer even when a non-ALive request fails the
      // step.
      defaultResponse(cont)
      if (soapRequest.isAlive) finished else failed()
    case m ⇒
      log.debug(s"Unhandled message: $m")
  }
}
