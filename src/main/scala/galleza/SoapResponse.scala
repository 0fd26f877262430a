/*
 * Parses a SOAP acknowledgement string into XML and derives flags from the combined text of its
 * state elements. ACCEPTED and REJECTED count as non-fatal and FAILURE as fatal, while any other
 * or missing state leaves every flag false.
 */
package galleza

import akka.event.LoggingAdapter
import scala.xml.PrettyPrinter
import scala.xml.Elem
import spray.http.HttpResponse

class SoapResponse(response: String) {

  val printer = new PrettyPrinter(160, 2)
  val xml: Elem = ObjectFactory.createXml(response)
  val state = (xml \\ "state").text
  val isAccepted = state equals "ACCEPTED"
  val isRejected = state equals "REJECTED"
  val isFailure = state equals "FAILURE"
  val isNonFatal = (isAccepted || isRejected)
  val isFatal = isFailure

  /**
   * Logs the pretty-printed XML, labelled 4 when answering a client request and 2 when answering a
   * server request.
   */
  def this(log: LoggingAdapter, response: HttpResponse, isClientRequest: Boolean) = {
    this(response.message.entity.data.asString.trim)
    val result = printer.format(xml)
    if (isClientRequest) {
      log info s"4: -> CLIENT-RESPONSE $result"
    } else {
      log info s"2: <- SERVER-RESPONSE $result"
    }
  }
}
