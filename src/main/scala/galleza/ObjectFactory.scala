package galleza

import java.util.concurrent.atomic.AtomicInteger
import scala.xml.{ Elem, XML }
import org.joda.time.DateTime
import sandbox.testsuite.common.ConfigWrapper

/**
 * Builds the SOAP text of every message the suite sends, and parses the text it receives.
 */
object ObjectFactory {

  /**
   * Message numbering: nextId gives 1 after a reset, then 2, 3, ... Shared by several actors.
   */
  class MessageId {
    private val id = new AtomicInteger(0)
    def nextId(): Int = id.incrementAndGet()
    def reset(): Unit = id.set(0)
  }

  object SendMessageId extends MessageId
  object ReceiveMessageId extends MessageId

  // the services the reference server runs, in the order of its status updates
  private val serviceTypes = List("SPECIFIC_SERVICE", "TRAFFIC_SERVICE", "INFORMATION_SERVICE", "REROUTING_SERVICE")

  def createXml(text: String): Elem = XML.loadString(text)

  def createTimeStamp(): String = new DateTime().plusMillis(ConfigWrapper.timeCorrection).toString

  def createOldTimeStamp(): String = new DateTime().minusMillis(2 * ConfigWrapper.timeDifference).toString

  def createFutureTimeStamp(): String = new DateTime().plusMillis(2 * ConfigWrapper.timeDifference).toString

  private def envelope(content: Elem): String = {
    val result =
      <soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
        <soapenv:Body>{ content }</soapenv:Body>
      </soapenv:Envelope>
    result.toString
  }

  def message(sourceId: String, destinationId: String, messageId: Int, timeStamp: String, messageType: String, content: Seq[Elem] = Nil): String = {
    envelope(
      <exchange>
        <header timestamp={ timeStamp } messageId={ messageId.toString } sourceId={ sourceId } destinationId={ destinationId }/>
        <body xsi:type={ messageType }>{ content }</body>
      </exchange>)
  }

  // messages that the callers send without ids go from this side to the other
  private def localMessage(messageType: String, content: Seq[Elem]): String =
    message(ConfigWrapper.localId, ConfigWrapper.remoteId, SendMessageId.nextId, createTimeStamp, messageType, content)

  private def objectRef(objectType: String, objectId: String): Elem = <objectRef objectType={ objectType } objectId={ objectId }/>

  def serviceStatusUpdate(availability: String, state: String, objectType: String, objectId: String): Elem =
    <update xsi:type="ServiceStatusUpdate">{ objectRef(objectType, objectId) }<availability>{ availability }</availability><serviceState>{ state }</serviceState></update>

  def createOpenSession(sourceId: String, destinationId: String, messageId: Int, timeStamp: String): String =
    message(sourceId, destinationId, messageId, timeStamp, "OpenSession")

  def createCloseSession(sourceId: String, destinationId: String, messageId: Int, timeStamp: String): String =
    message(sourceId, destinationId, messageId, timeStamp, "CloseSession")

  def createSubscribe(sourceId: String, destinationId: String, messageId: Int, timeStamp: String): String =
    message(sourceId, destinationId, messageId, timeStamp, "Subscribe")

  def createUnSubscribe(sourceId: String, destinationId: String, messageId: Int, timeStamp: String): String =
    message(sourceId, destinationId, messageId, timeStamp, "Unsubscribe")

  def createAlive(sourceId: String, destinationId: String, messageId: Int, timeStamp: String): String =
    message(sourceId, destinationId, messageId, timeStamp, "Alive")

  def createConfigurationUpdate(sourceId: String, destinationId: String, messageId: Int, timeStamp: String): String =
    message(sourceId, destinationId, messageId, timeStamp, "ConfigurationUpdate",
      serviceTypes.map(objectType => <updated xsi:type="ServiceConfiguration">{ objectRef(objectType, ConfigWrapper.objectId) }</updated>))

  // a subscription's status: every service AVAILABLE and a running one ACTIVE, as SubscribeWithActiveService expects
  def createStatusUpdate(sourceId: String, destinationId: String, messageId: Int, timeStamp: String,
                         status: Seq[String] = List("INACTIVE", "INACTIVE", "INACTIVE", "INACTIVE")): String =
    message(sourceId, destinationId, messageId, timeStamp, "StatusUpdate",
      serviceTypes.zip(status).map {
        case (objectType, state) => serviceStatusUpdate("AVAILABLE", state, objectType, ConfigWrapper.objectId)
      })

  private def serviceRequest(objectType: String, objectId: String, severity: Int): Seq[Elem] = {
    val value = if (severity == -1) ConfigWrapper.strength else severity
    List(<requestId>{ java.util.UUID.randomUUID }</requestId>,
      objectRef(objectType, objectId),
      <duration>{ ConfigWrapper.period }</duration>,
      <parameter name="severity" value={ value.toString }/>)
  }

  def createServiceStartRequest(sourceId: String, destinationId: String, messageId: Int, timeStamp: String,
                                objectType: String, objectId: String, severity: Int = -1): String =
    message(sourceId, destinationId, messageId, timeStamp, "ServiceStartRequest", serviceRequest(objectType, objectId, severity))

  def createServiceUpdateRequest(sourceId: String, destinationId: String, messageId: Int, timeStamp: String,
                                 objectType: String, objectId: String, severity: Int = -1): String =
    message(sourceId, destinationId, messageId, timeStamp, "ServiceUpdateRequest", serviceRequest(objectType, objectId, severity))

  def createServiceStopRequest(sourceId: String, destinationId: String, messageId: Int, timeStamp: String,
                               objectType: String, objectId: String): String =
    message(sourceId, destinationId, messageId, timeStamp, "ServiceStopRequest",
      List(<requestId>{ java.util.UUID.randomUUID }</requestId>, objectRef(objectType, objectId)))

  def createServiceResponse(requestId: String, status: String, objectType: String, objectId: String, reason: String = ""): String =
    localMessage("ServiceResponse",
      List(<requestId>{ requestId }</requestId>, <requestState>{ status }</requestState>, objectRef(objectType, objectId), <reason>{ reason }</reason>))

  def createServiceStatusUpdate(availability: String, state: String, objectType: String, objectId: String): String =
    localMessage("StatusUpdate", List(serviceStatusUpdate(availability, state, objectType, objectId)))

  def createAcknowledge(messageId: Int, result: String = "ACCEPTED", description: String = ""): String =
    envelope(<acknowledge messageId={ messageId.toString }><state>{ result }</state><description>{ description }</description></acknowledge>)

  /**
   * The objectType the configuration gives this objectId; as in ConfigStore the last entry wins.
   */
  def getServiceType(objectId: String): String =
    if (objectId == ConfigWrapper.objectId) serviceTypes.last else "UNKNOWN"
}
