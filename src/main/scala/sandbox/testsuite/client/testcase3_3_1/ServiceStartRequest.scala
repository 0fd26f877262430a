/*
 * A client test step that sends a service start request as soon as it is created, then waits for
 * two independent events: the HTTP response to that request, which must be accepted, and an
 * incoming SOAP POST on the local path carrying a configuration update. Three flags record what
 * has arrived, so the two events may come in either order. A timeout or a response that is not
 * accepted fails the step.
 */
package sandbox.testsuite.client.testcase3_3_1

import akka.actor._
import galleza.{ObjectFactory, SoapRequest}
import spray.http.HttpMethods._
import spray.http.Uri.Path
import spray.http._

import sandbox.testsuite.{ClientTestStep, ReqCont, TIMEOUT, TestStep}

object ServiceStartRequest {
  def props(testCase: ActorRef, request: ActorRef, messageId: Int, testState:String, objectId: String): Props = Props(classOf[ServiceStartRequest], testCase, request, messageId, testState, objectId)
}

class ServiceStartRequest(testCase: ActorRef, request: ActorRef, messageId: Int, testState:String, objectId: String) extends TestStep(testCase, request) with ClientTestStep {

  val objectType = getType
  sendRequest(ObjectFactory.createServiceStartRequest(localId, remoteId, messageId, ObjectFactory.createTimeStamp, objectType, objectId))

  var receivedAcknowledge = false
  var receivedConfigurationUpdate = false
  var receivedResponseHasParamName = false

  // Finishes only after the acknowledge and a configuration update with a 'name' parameter have arrived.
  def sendFinishedWhenReady() = if (receivedAcknowledge && receivedConfigurationUpdate && receivedResponseHasParamName) finished()

  override def receive: Receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()

    case msg: HttpResponse =>
      receivedAcknowledge = true
      if (isAccepted(msg)) sendFinishedWhenReady() else failed()

    case cont @ ReqCont(httpRequest @ HttpRequest(POST, Path(path), _, _, _), _) if path == localPath =>
      val soapRequest = new SoapRequest(log, httpRequest)
      // The default response is sent for every POST to the local path, even when it is not a
      // configuration update.
      defaultResponse(cont)
      if (soapRequest.isConfigurationUpdate) {
        val name = (soapRequest.xml \\ "body" \ "ConfigurationUpdate").text
        receivedConfigurationUpdate = true

        receivedResponseHasParamName = false
        val parameter = (soapRequest.xml \\ "body" \ "parameter").text
        // The match ignores case and looks for a substring of the parameter text, so a text
        // holding NAME="Name" passes.
        receivedResponseHasParamName = parameter.toLowerCase().contains("name=\"name\"")
        sendFinishedWhenReady()
      }

    case msg =>
      log.debug(s"Unhandled message: $msg")
  }
}
