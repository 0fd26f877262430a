/*
 * Actor that, on creation, asks spray-can to bind an HTTP listener on interface and port, with
 * handler serving the connections. The bind reply comes back here and is only logged.
 */
package sandbox.testsuite.common

import akka.actor._
import spray.can.Http

object Response {

  def props(handler: ActorRef, interface: String, port: Int): Props = Props(classOf[Response], handler, interface, port)

}

class Response(handler: ActorRef, interface: String, port: Int) extends Actor with ActorLogging {

  import akka.io.IO

  implicit val system = context.system
  IO(Http) ! Http.Bind(handler, interface, port)

  override def receive: Receive = {
    case x => log.debug("Unhandled message: " + x)
  }

}
