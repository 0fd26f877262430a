/*
 * Actor that sends each HttpRequest it receives to a fixed host and port through spray-can's host
 * connector. It answers the original sender with the HttpResponse, or with a failure; any other
 * message is only logged.
 */
package sandbox.testsuite.common

import akka.actor._
import spray.can.Http
import spray.http.HttpRequest

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

object Request {

  def props(handler: ActorRef, host: String, port: Int): Props = Props(classOf[Request], handler, host, port)

}

class Request(handler: ActorRef, host: String, port: Int) extends Actor with ActorLogging {

  import akka.io.IO
  import akka.pattern.{ask, pipe}
  import context.system

  /**
   * Sends a request to the configured host and pipes the response back to the sender.
   */
  private def sendRequest(request: HttpRequest): Unit = {
    // If no answer comes within 5 seconds, the ask future fails with an AskTimeoutException. mapTo
    // also fails it when the reply is not an HttpResponse.
    implicit val timeout: akka.util.Timeout = 5 seconds
    val response = (IO(Http) ? (request, Http.HostConnectorSetup(host, port))).mapTo[spray.http.HttpResponse]
    // sender() is read here, inside message handling, so the result or Status.Failure goes back to
    // whoever sent the request.
    pipe(response) to sender()
  }

  override def receive: Receive = {
    case request@HttpRequest(_, _, _, _, _)                                   => sendRequest(request)
    case x                                                                    => log.debug("Unhandled message: " + x)
  }

}
