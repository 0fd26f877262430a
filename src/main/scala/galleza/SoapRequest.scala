/*
 * Parses an incoming DATEX SOAP request string into XML once, at construction, and reads its
 * header fields (timestamp, message id, source, destination) and body fields (xsi:type, object
 * reference, request id, duration, severity parameter) into values. The message-type flags and
 * object-type predicates classify the request. The auxiliary constructors take the trimmed body
 * text from a spray HttpRequest, and one of them also logs it pretty-printed. createResponse then
 * builds an acknowledgement through a fixed chain of checks, and the two contains overloads test
 * whether exactly one update or updated element carries the given values.
 */
package galleza

import akka.event.LoggingAdapter
import java.lang.Math
import scala.xml.PrettyPrinter
import spray.http.HttpRequest
import org.joda.time.DateTime
import sandbox.testsuite.common.ConfigWrapper

class SoapRequest(request: String) {

  /**
   * Wraps lines at 160 characters with an indent step of 2; it formats the XML that the logging
   * constructor writes out.
   */
  val printer = new PrettyPrinter(160, 2)
  val xml = ObjectFactory.createXml(request)

  // datex header
  val timeStamp = new DateTime(((xml \\ "header") \ "@timestamp").text)
  /**
   * toInt throws NumberFormatException when the messageId attribute is missing or not numeric, so
   * such a request cannot be constructed.
   */
  val messageId = ((xml \\ "header") \ "@messageId").text.toInt
  val sourceId = ((xml \\ "header") \ "@sourceId").text
  val destinationId = ((xml \\ "header") \ "@destinationId").text

  // datex body
  val messageType = (((xml \\ "body") \ "@{http://www.w3.org/2001/XMLSchema-instance}type")).text
  val requestState = ((xml \\ "body") \ "requestState").text
  /**
   * These flags match by substring; isSubscribe leaves out an Unsubscribe message.
   */
  val isOpenSession = messageType.contains("OpenSession")
  val isSubscribe = messageType.contains("Subscribe") && !messageType.contains("Unsubscribe")
  val isUnsubscribe = messageType.contains("Unsubscribe")
  val isCloseSession = messageType.contains("CloseSession")
  val isServiceStartRequest = messageType.contains("ServiceStartRequest")
  val isServiceUpdateRequest = messageType.contains("ServiceUpdateRequest")
  val isServiceStopRequest = messageType.contains("ServiceStopRequest")
  val isServiceResponse = messageType.contains("ServiceResponse")
  val isConfigurationUpdate = messageType.contains("ConfigurationUpdate")
  val isStatusUpdate = messageType.contains("StatusUpdate")
  val isAlive = messageType.contains("Alive")
  val objectId = (((xml \\ "body") \ "objectRef") \ "@objectId").text
  val objectType = (((xml \\ "body") \ "objectRef") \ "@objectType").text
  val requestId = ((xml \\ "body") \ "requestId").text
  val duration = ((xml \\ "body") \ "duration").text
  /**
   * Both severity flags stay false for every message type other than ServiceStartRequest and
   * ServiceUpdateRequest.
   */
  var containsSeverityParameter = false
  var containsValidSeverityParameter = false
  if (isServiceStartRequest || isServiceUpdateRequest) {
    val parameters = (xml \\ "body" \ "parameter")
    val paramNames = parameters.map(parameter => (parameter \ "@name").text)
    // Collects the value of each parameter named severity; exactly one such parameter is needed
    // for either flag to become true, so two severity parameters leave both false.
    val paramValues = for (param <- parameters if (param \ "@name").text == "severity") yield (param \ "@value").text
    containsSeverityParameter = paramValues.size == 1
    containsValidSeverityParameter = if (paramValues.size == 1) {
      // A value of 0 or 100 is valid and 101 is not; a non-numeric value makes toInt throw during
      // construction.
      val value = paramValues.head.toInt
      ((value >= 0) && (value <= 100))
    } else {
      false
    }
  }

  def isSpecificService: Boolean = objectType == "SPECIFIC_SERVICE"
  def isTrafficService: Boolean = objectType == "TRAFFIC_SERVICE"
  def isInformationService: Boolean = objectType == "INFORMATION_SERVICE"
  def isReroutingService: Boolean = objectType == "REROUTING_SERVICE"

  /**
   * Unlike the substring flags, this compares the whole xsi:type text, so any text other than
   * these eleven exact values raises a MatchError instead of returning a Boolean.
   */
  def isClientRequest: Boolean = {
    messageType match {
      case "OpenSession" => { true }
      case "CloseSession" => { true }
      case "Subscribe" => { true }
      case "Unsubscribe" => { true }
      case "ServiceStartRequest" => { true }
      case "ServiceUpdateRequest" => { true }
      case "ServiceStopRequest" => { true }
      case "ConfigurationUpdate" => { false }
      case "StatusUpdate" => { false }
      case "ServiceResponse" => { false }
      case "Alive" => { false }
    }
  }

  def isServerRequest: Boolean = !isClientRequest
  def isDestinationId(id: String): Boolean = destinationId == id
  def isSourceId(id: String): Boolean = sourceId == id

  /**
   * The body is trimmed before parsing, and the log entry is labelled 1 for a client request or 3
   * for a server request; isClientRequest runs here, so an unlisted message type makes this
   * constructor throw.
   */
  def this(log: LoggingAdapter, request: HttpRequest) = {
    this(request.message.entity.data.asString.trim)
    val result = printer.format(xml)
    if (isClientRequest) {
      log info s"1: -> CLIENT-REQUEST $result"
    } else {
      log info s"3: <- SERVER-REQUEST $result"
    }
  }

  def this(request: HttpRequest) = {
    this(request.message.entity.data.asString.trim)
  }

  /**
   * The checks run in a fixed order, and the first failing one decides the acknowledgement:
   * destination, source, session, messageId, timestamp, then the service-response check. Only a
   * request that passes all of them can come back ACCEPTED.
   */
  def createResponse(localId: String, remoteId: String, sessionExists: Boolean, timeDifference: Long): String = {

    def checkServiceResponse(): String = {
      // Both acknowledgements are built before the check. A ServiceResponse is accepted only when
      // useStartService is set and its objectId equals the configured one, and every other message
      // type is accepted.
      val accepted = ObjectFactory.createAcknowledge(messageId, "ACCEPTED", "")
      val rejected = ObjectFactory.createAcknowledge(messageId, "REJECTED", "")
      if (isServiceResponse) {
        if (ConfigWrapper.useStartService) {
          if (objectId == ConfigWrapper.objectId) {
            accepted
          } else {
            rejected
          }
        } else {
          rejected
        }
      } else {
        accepted
      }
    }

    // rejects messages whose timestamp deviates from now by timeDifference or more
    def checkTime(): String = {
      val now = new DateTime
      // A positive delta means the timestamp lies in the past. With timeDifference 5000, a message
      // stamped 6000 ms ago gives delta 6000 and fails as too old, one stamped 6000 ms ahead gives
      // -6000 and fails as too far in the future, and a delta of exactly 5000 also fails.
      val delta = now.getMillis - timeStamp.getMillis
      if (Math.abs(delta) >= timeDifference) {
        if (delta > 0) {
          ObjectFactory.createAcknowledge(messageId, "FAILURE", s"Message too old (${timeStamp}).")
        } else {
          ObjectFactory.createAcknowledge(messageId, "FAILURE", s"Message too far in future (${timeStamp}).")
        }
      } else {
        checkServiceResponse()
      }
    }

    def checkMessageId(): String = {
      // The expected id is taken from ObjectFactory.ReceiveMessageId.nextId each time this runs,
      // and the received id must equal it before the time check is reached.
      val expectedMessageId = ObjectFactory.ReceiveMessageId.nextId
      if (messageId == expectedMessageId) {
        checkTime()
      } else {
        ObjectFactory.createAcknowledge(messageId, "FAILURE", s"Incorrect messageId. Expected: ${expectedMessageId}, observed: ${messageId}.")
      }
    }

    if (isDestinationId(localId)) {
      if (isSourceId(remoteId)) {
        // A missing session is tolerated only for an OpenSession message, so a session can be
        // opened when none exists yet.
        if (sessionExists || isOpenSession) {
          checkMessageId()
        } else {
          ObjectFactory.createAcknowledge(messageId, "REJECTED", s"No open session.")
        }
      } else {
        ObjectFactory.createAcknowledge(messageId, "REJECTED", s"Unknown sourceId. Expected: ${remoteId}, observed: ${sourceId}.")
      }
    } else {
      ObjectFactory.createAcknowledge(messageId, "REJECTED", s"Unknown destinationId. Expected: ${localId}, observed: ${destinationId}.")
    }
  }

  /**
   * Builds an acknowledgement for this messageId without running any of the checks in the other
   * overload.
   */
  def createResponse(): String = {
    ObjectFactory.createAcknowledge(messageId)
  }

  /*
  <d2:update xsi:type="ServiceStatusUpdate" updateTime={ createDatexTime }>
				<objectRef objectType="INFORMATION_SERVICE" objectId={ id }/>
				<serviceObjectRef objectType="obj" objectId={ id }/>
				<serviceState>START_REQUESTED</serviceState>
  */
  
  def contains(kindOfType: String, objectType: String, objectId: String, availability: String, state: String): Boolean = {
    // Counts the update elements anywhere in the request that match all five values. The result is
    // true only for exactly one match, so zero matches and duplicate matches both give false.
    val matches = (xml \\ "update").count(update => isExpectedServiceStatusUpdate(update, kindOfType, objectType, objectId, availability, state))
    (matches == 1)
  }

  /**
   * Compares exact text, so a prefixed xsi:type must be passed with its prefix. A missing element
   * or attribute yields empty text, which matches only an empty argument.
   */
  private def isExpectedServiceStatusUpdate(update: scala.xml.NodeSeq, kindOfType2Find: String, objectType2Find: String, objectId2Find: String, availability2Find: String, state2Find: String): Boolean = {
    val updateType = (update \ "@{http://www.w3.org/2001/XMLSchema-instance}type").text
    val updateObjectType = ((update \ "objectRef") \ "@objectType").text
    val updateObjectId = ((update \ "objectRef") \ "@objectId").text
    val availability = (update \ "availability").text
    val serviceState = (update \ "serviceState").text
    (updateType == kindOfType2Find) &&
      (updateObjectType == objectType2Find) &&
      (updateObjectId == objectId2Find) &&
      (availability == availability2Find) &&
      (serviceState == state2Find)
  }

  /*
	<d2:updated xsi:type="InformationServiceConfiguration">
				<objectRef objectType="INFORMATION_SERVICE" objectId="Fog_id"/>
				<configurationData>
		  			<informationServiceType xsi:type="NearFogInformationService"/>
				</configurationData>
      		</d2:updated>
      		
      		ConfigurationStatusUpdate
      		xsi:type="d2:InformationServiceConfiguration"
      		objectType="INFORMATION_SERVICE"
      		objectId="serviceid"
      		configurationData/informationServiceType/@xsi:type="d2:NearFogInformationService"
 */  
  def contains(kindOfType: String, objectType: String, objectId: String): Boolean = {
    // Applies the same exactly-one rule as the five-argument overload to updated elements,
    // checking only the type, objectType and objectId.
    val matches = (xml \\ "updated").count(updated => isExpectedConfigurationUpdate(updated, kindOfType, objectType, objectId))
    (matches == 1)
  }

  private def isExpectedConfigurationUpdate(updated: scala.xml.NodeSeq, kindOfType2Find: String, objectType2Find: String, objectId2Find: String): Boolean = {
    val updatedType = (updated \ "@{http://www.w3.org/2001/XMLSchema-instance}type").text
    val updatedObjectType = ((updated \ "objectRef") \ "@objectType").text
    val updatedObjectId = ((updated \ "objectRef") \ "@objectId").text
    (updatedType == kindOfType2Find) &&
      (updatedObjectType == objectType2Find) &&
      (updatedObjectId == objectId2Find)
  }

}
