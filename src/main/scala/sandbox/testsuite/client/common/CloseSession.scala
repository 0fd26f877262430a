package sandbox.testsuite.client.common

import akka.actor.{ActorRef, Props}
import galleza.ObjectFactory
import sandbox.testsuite._
import spray.http.{HttpRequest, HttpResponse}
import spray.http.HttpMethods.POST
import spray.http.Uri.Path

/**
  * Test the CloseSession transaction.
  *
  * Test steps:
  *  - Send a CloseSession request
  *  - Wait for an accepted response
  *
  * @param testCase reference to the [[sandbox.testsuite.TestCase TestCase]] actor
  * @param messageId the message id for the CloseSession request
  */
object CloseSession {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int): Props =
    Props(classOf[CloseSession], testCase, request, messageId)
}
class CloseSession(testCase: ActorRef, request: ActorRef, messageId: Int)
  extends TestStep(testCase, request) with ClientTestStep {

  // Sent from the constructor, so the request goes out as soon as the actor is created, before
  // receive handles anything.
  sendRequest(
    ObjectFactory.createCloseSession(
      localId,
      remoteId,
      messageId,
      ObjectFactory.createTimeStamp
    )
  )

  override def receive = {
    case TIMEOUT ⇒
      log.info("TIMEOUT")
      failed()
    case response: HttpResponse ⇒
      if (isAccepted(response)) finished else failed()
    // Requests from the SUT that arrive meanwhile get the default response and leave the step's
    // result unchanged.
    case cont @ ReqCont(HttpRequest(POST, Path(path), _, _, _), _) if localPath == path ⇒
      defaultResponse(cont)
    case m ⇒
      log.debug(s"Unhandled message: $m")
  }
}
