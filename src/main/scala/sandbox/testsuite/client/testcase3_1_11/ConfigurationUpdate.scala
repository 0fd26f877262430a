/*
 * A client test step actor that answers POST requests sent to localPath and passes when a
 * configuration-update SOAP request arrives. Any other matching request gets the default response.
 * It fails on TIMEOUT and only logs other messages.
 */
package sandbox.testsuite.client.testcase3_1_11

import akka.actor.{ActorRef, Props}
import galleza.SoapRequest
import sandbox.testsuite._
import spray.http.Uri.Path
import spray.http._

object ConfigurationUpdate {
  def props(testCase: ActorRef) =
    Props(classOf[ConfigurationUpdate], testCase)
}

/**
 * The request actor is null, so this step sends nothing and only reacts to requests it receives.
 */
class ConfigurationUpdate(testCase: ActorRef) extends TestStep(testCase, null) with ClientTestStep {
  override def receive = {

    // Timeout
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    // Request
    case cont@ReqCont(request@HttpRequest(HttpMethods.POST, Path(path), headers, entity, protocol), from)
      if path == localPath =>
        val soapRequest = new SoapRequest(log, request)
        if (soapRequest.isConfigurationUpdate) {
          // The configuration update is answered with a failure response before finished ends the
          // step.
          failureResponse(cont)
          finished
        } else {
          defaultResponse(cont)
        }

    // Unhandled
    case m =>
      log.debug("Unhandled message: " + m)
  }
}
