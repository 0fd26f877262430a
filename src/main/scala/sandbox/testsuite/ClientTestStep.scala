/*
 * Client-side behaviour for a TestStep actor: at construction it schedules a one-shot TIMEOUT to
 * itself after `timeout` seconds. It builds UTF-8 text/xml responses that pass a `true` flag to
 * SoapResponse, which `createSoapResponse` sets to false. It also asks `configStore` for the type
 * of the configured object.
 */
package sandbox.testsuite

import common.ConfigWrapper
import common.AskType
import galleza.SoapResponse
import akka.actor.{ Actor, ActorLogging }
import akka.pattern.ask
import akka.util.Timeout
import spray.http.{ HttpEntity, ContentType, MediaTypes, HttpCharsets, HttpResponse }
import java.util.concurrent.TimeUnit
import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration
import scala.concurrent.duration._

trait ClientTestStep extends Actor with ActorLogging {
  this: TestStep =>

  // Schedule a timer for our timeout exception message.
  val timer = context.system.scheduler.scheduleOnce(Duration.create(timeout, TimeUnit.SECONDS), self, TIMEOUT)

  def createResponse(xml: String): HttpResponse = {
    val result = HttpResponse(entity = HttpEntity(ContentType(MediaTypes.`text/xml`, HttpCharsets.`UTF-8`), xml))
    new SoapResponse(log, result, true) // as client request
    result
  }

  def createSoapResponse(response: HttpResponse): SoapResponse = {
    new SoapResponse(log, response, false) // not as client request
  }
  
  def getType: String = {
    implicit val timeout = Timeout(5.seconds)
    val future = ask(configStore, AskType(ConfigWrapper.objectId)).mapTo[String]
    // The ask allows 5 seconds, but Await gives up after 1, so a reply slower than 1 second throws
    // a TimeoutException inside the actor.
    Await.result(future, Duration(1, TimeUnit.SECONDS))
  }
}
