/*
 * Runs one step of a SOAP exchange test as an abstract actor. It builds XML POST requests to the
 * configured remote path and hands them to the request actor, answers incoming requests with
 * acknowledge messages, and classifies responses through the subclass's createSoapResponse. On
 * construction it spawns a distributor, an alive-timeout child and four Service children that all
 * feed the distributor. The step ends by sending FINISHED or FAILED to the test case actor.
 */
package sandbox.testsuite

import akka.actor._
import akka.util.ByteString
import spray.http.HttpHeaders.RawHeader
import spray.http.MediaTypes.`text/xml`
import spray.http._
import galleza._
import sandbox.testsuite.common._

import scala.xml.Elem

abstract class TestStep(testCase: ActorRef, request: ActorRef) extends Actor with ActorLogging {
  val timer: Cancellable

  /**
   * These three strings are the only states isState accepts, and REJECTED and FAILURE are passed
   * as the acknowledge result.
   */
  final val ACCEPTED = "ACCEPTED"
  final val REJECTED = "REJECTED"
  final val FAILURE = "FAILURE"

  /**
   * Each string is the kind handed to one Service child below, one child per kind.
   */
  final val SPECIFIC_SERVICE = "SPECIFIC_SERVICE"
  final val TRAFFIC_SERVICE = "TRAFFIC_SERVICE"
  final val INFORMATION_SERVICE = "INFORMATION_SERVICE"
  final val REROUTING_SERVICE = "REROUTING_SERVICE"

  val printer = new scala.xml.PrettyPrinter(160, 2);

  val timeout = ConfigWrapper.timeout

  val aliveTimeout = ConfigWrapper.aliveTimeout

  val updateTimeout = ConfigWrapper.updateTimeout

  val localId: String = ConfigWrapper.localId
  val fakeLocalId: String = ConfigWrapper.localFakeId
  val localPath: String = ConfigWrapper.localPath
  val remoteId: String = ConfigWrapper.remoteId
  val fakeRemoteId: String = ConfigWrapper.remoteFakeId
  val remotePath: String = ConfigWrapper.remotePath

  val timeDifference = ConfigWrapper.timeDifference

  val objectId = ConfigWrapper.objectId
  val useStartService = ConfigWrapper.useStartService
  val useUpdateServiceAndStop = ConfigWrapper.useUpdateServiceAndStop
  val serviceObjectId = ConfigWrapper.objectId

  /**
   * Must stay above the Service children, because vals initialise in order and each Service
   * receives distributorRef when it is created; moved below, they would get null.
   */
  val distributorRef = context.actorOf(Distributor.props(self, updateTimeout), "distributor")
  val aliveTimeOutRef = context.actorOf(AliveTimeOut.props(self, aliveTimeout), "aliveTimeOut")

  val specificServiceRef = context.actorOf(Service.props(distributorRef, SPECIFIC_SERVICE, objectId), "specific_service")
  val trafficServiceRef = context.actorOf(Service.props(distributorRef, TRAFFIC_SERVICE, objectId), "traffic_service")
  val informationServiceRef = context.actorOf(Service.props(distributorRef, INFORMATION_SERVICE, objectId), "information_service")
  val reroutingServiceRef = context.actorOf(Service.props(distributorRef, REROUTING_SERVICE, objectId), "rerouting_service")

  /**
   * Resolved relative to this actor, as the configStore child of its grandparent; the selection is
   * only looked up when setConfig sends to it.
   */
  val configStore = context.actorSelection("../../configStore")

  /**
   * Every request is a UTF-8 text/xml POST with a fixed SOAPAction header, sent to
   * ConfigWrapper.remotePath, the same value held in remotePath.
   */
  def createRequest(xml: String): HttpRequest = {
    val soapActionHeader = RawHeader("SOAPAction", "http://dvm-exchange.nl/dvm-exchange-v2.x/wsdl/exchange")

    val result = HttpRequest(
        HttpMethods.POST,
        uri = Uri(ConfigWrapper.remotePath),
        headers = List(soapActionHeader),
        entity = HttpEntity(ContentType(`text/xml`, HttpCharsets.`UTF-8`), ByteString(xml)), protocol = HttpProtocols.`HTTP/1.1`)

    // For logging purposes only.
    new SoapRequest(log, result)

    result
  }

  def createResponse(xml: String): HttpResponse

  def createSoapResponse(response: HttpResponse): SoapResponse

  def sendRequest(message: String) = {
    val httpRequest = createRequest(message)
    request ! httpRequest
  }

  /**
   * An empty reason skips the log line, so failed() just cancels any timer and reports FAILED.
   */
  def failed(reason: String = "") {
    if (reason.nonEmpty)
      log.info(reason)
    if (timer != null)
      timer.cancel
    testCase ! FAILED
  }

  def finished() {
    // The timer is an abstract val set by the subclass, so it can still be null here (server steps
    // have none); failing or finishing then just skips the cancel.
    if (timer != null)
      timer.cancel

    testCase ! FINISHED
  }

  def isAccepted(response: HttpResponse): Boolean = {
    createSoapResponse(response).isAccepted
  }

  def isRejected(response: HttpResponse): Boolean = {
    createSoapResponse(response).isRejected
  }

  def isFailure(response: HttpResponse): Boolean = {
    createSoapResponse(response).isFailure
  }

  /**
   * Parses the response once and is true for ACCEPTED or REJECTED; isFatal below gives the same
   * answer as isFailure.
   */
  def isNonFatal(response: HttpResponse): Boolean = {
    val soapResponse = createSoapResponse(response)
    soapResponse.isAccepted || soapResponse.isRejected
  }

  def isFatal(response: HttpResponse): Boolean = {
    createSoapResponse(response).isFailure
  }

  /**
   * Any state other than the three constants throws a MatchError; isState(r, "REJECTED") equals
   * isRejected(r).
   */
  def isState(response: HttpResponse, state: String): Boolean = {
    val soapResponse = createSoapResponse(response)
    state match {
      case "ACCEPTED" => soapResponse.isAccepted
      case "FAILURE" => soapResponse.isFailure
      case "REJECTED" => soapResponse.isRejected
    }
  }

  /**
   * Replies to the handler in reqCont with an acknowledge that echoes the incoming messageId,
   * using createAcknowledge's default result; the two methods below differ only in passing
   * REJECTED or FAILURE with the reason as description.
   */
  def defaultResponse(reqCont: ReqCont): Unit = {
    val soapRequest = new SoapRequest(reqCont.request)

    val acknowledge = ObjectFactory.createAcknowledge(soapRequest.messageId)
    reqCont.handler ! createResponse(acknowledge)
  }

  def rejectedResponse(reqCont: ReqCont, reason: String = ""): Unit = {
    val soapRequest = new SoapRequest(reqCont.request)

    val acknowledge = ObjectFactory.createAcknowledge(soapRequest.messageId, result = REJECTED, description = reason)
    reqCont.handler ! createResponse(acknowledge)
  }

  def failureResponse(reqCont: ReqCont, reason: String = ""): Unit = {
    val soapRequest = new SoapRequest(reqCont.request)

    val acknowledge = ObjectFactory.createAcknowledge(soapRequest.messageId, result = FAILURE, description = reason)
    reqCont.handler ! createResponse(acknowledge)
  }

  /**
   * The SoapRequest is built only for its side effect, as in createRequest; the given acknowledge
   * is sent unchanged.
   */
  def sendResponse(reqCont: ReqCont, acknowledge: String): Unit = {
    new SoapRequest(reqCont.request)

    reqCont.handler ! createResponse(acknowledge)
  }

  /**
   * The XML is wrapped in SetConfig and sent without waiting for any reply.
   */
  def setConfig(xml: Elem): Unit = {
    configStore ! SetConfig(xml)
  }
}
