package sandbox.testsuite.common

import java.util.concurrent.TimeUnit

import akka.actor._
import galleza.SoapRequest
import sandbox.testsuite.{ClientTestStep, ReqCont, TestStep}
import spray.http.{HttpMethods, HttpRequest, Uri}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

object NoMessage {
  def props(testCase: ActorRef, delay: Int): Props = Props(classOf[NoMessage], testCase, delay)
}

/**
 * Test step that expects no request to arrive: it finishes once the delay has passed
 * and fails if a request for the local path comes in before that.
 */
class NoMessage(testCase: ActorRef, delay: Int) extends TestStep(testCase, null) with ClientTestStep {

  /**
   * DELAYED arrives once, after delay seconds; reaching it without a matching request means the
   * step passed.
   */
  val delayed = context.system.scheduler.scheduleOnce(Duration.create(delay, TimeUnit.SECONDS), self, DELAYED)

  override def receive: Receive = {
    case DELAYED =>
      finished()
    // Only a POST to localPath fails the step, and it is still answered first; other messages are
    // only logged.
    case x @ ReqCont(request @ HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), _, _, _), _) =>
      new SoapRequest(log, request)
      defaultResponse(x)
      failed()
    // Failed: An unexpected request reached this test step!
    case x => log.debug("Unhandled message: " + x)
  }

}
