/*
 * Server-side behaviour for a TestStep, with no timeout timer. From each incoming SoapRequest,
 * `resetVars` picks the service actor to use and a matching type label. Its responses pass `false`
 * to SoapResponse, the reverse of the client step.
 */
package sandbox.testsuite

import galleza.{ SoapRequest, SoapResponse }
import akka.actor.{ Actor, ActorLogging, ActorRef }
import spray.http.{ HttpEntity, ContentType, MediaTypes, HttpCharsets, HttpResponse }

trait ServerTestStep extends Actor with ActorLogging {
  this: TestStep =>

  // In Server TestSteps we haven't a timeout version yet
  val timer = null

  /**
   * Starts on the specific service until `resetVars` picks another.
   */
  var serviceRef: ActorRef = specificServiceRef
  var objectType: String = "SPECIFIC_SERVICE"

  /**
   * Checks run in a fixed order and the first match wins. If nothing matches, the previous
   * `serviceRef` and `objectType` stay as they were.
   */
  def resetVars(soapRequest: SoapRequest) = {
    if (soapRequest.isSpecificService) {
      serviceRef = specificServiceRef
      objectType = "SPECIFIC_SERVICE"
    } else if (soapRequest.isTrafficService) {
      serviceRef = trafficServiceRef
      objectType = "TRAFFIC_SERVICE"
    } else if (soapRequest.isInformationService) {
      serviceRef = informationServiceRef
      objectType = "INFORMATION_SERVICE"
    } else if (soapRequest.isReroutingService) {
      serviceRef = reroutingServiceRef
      objectType = "REROUTING_SERVICE"
    }
  }

  def createResponse(xml: String): HttpResponse = {
    val result = HttpResponse(entity = HttpEntity(ContentType(MediaTypes.`text/xml`, HttpCharsets.`UTF-8`), xml))
    new SoapResponse(log, result, false) // not as client request
    result
  }

  def createSoapResponse(response: HttpResponse): SoapResponse = {
    new SoapResponse(log, response, true) // as client request
  }
}
