/*
 * A test step that only waits a fixed number of seconds before calling finished(). While waiting,
 * it still answers SOAP POSTs to localPath with the default response.
 */
package sandbox.testsuite.common

import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global

import akka.actor.ActorRef
import akka.actor.Props
import spray.http.HttpMethods.POST
import spray.http.HttpRequest
import spray.http.Uri
import galleza.SoapRequest
import sandbox.testsuite.ClientTestStep
import sandbox.testsuite.TestStep
import sandbox.testsuite.ReqCont

// Sent to the step itself once the configured delay has elapsed
case object DELAYED

object Delay {
  def props(testCase: ActorRef, delay: Int): Props = Props(classOf[Delay], testCase, delay)
}

class Delay(testCase: ActorRef, delay: Int) extends TestStep(testCase, null) with ClientTestStep {

  /**
   * Scheduled at construction, so the wait starts when the actor is created; with delay 5, DELAYED
   * arrives about five seconds later.
   */
  val delayed = context.system.scheduler.scheduleOnce(Duration.create(delay, SECONDS), self, DELAYED)

  override def receive = {
    case DELAYED =>
      finished()
    // The backticks match against the existing localPath value instead of binding a new variable.
    case req @ ReqCont(HttpRequest(POST, Uri.Path(`localPath`), _, _, _), _) =>
      // The SoapRequest is constructed for its side effects only; the instance is discarded.
      new SoapRequest(log, req.request)
      defaultResponse(req)
    case msg =>
      log.debug(s"Unhandled message: ${msg}")
  }
}
