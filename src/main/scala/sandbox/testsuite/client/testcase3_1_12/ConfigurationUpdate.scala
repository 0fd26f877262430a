/*
 * Actor test step that sends nothing and waits for an incoming POST to localPath. SoapRequest must
 * recognise it as a configuration update. That request finishes the step, other POSTs get
 * defaultResponse, and TIMEOUT fails it.
 */
package sandbox.testsuite.client.testcase3_1_12

import akka.actor.{Props, ActorRef}
import galleza.{SoapRequest}
import sandbox.testsuite._
import spray.http.HttpMethods._
import spray.http.{HttpRequest, Uri}

object ConfigurationUpdate {
  def props(testCase: ActorRef) = Props(classOf[ConfigurationUpdate], testCase)
}
class ConfigurationUpdate (testCase: ActorRef) extends TestStep (testCase, null) with ClientTestStep {
  override def receive: Receive = {
    case TIMEOUT =>
      log.info("TIMEOUT")
      failed()
    case x: ReqCont =>
      x match {
        case ReqCont(HttpRequest(POST,Uri.Path(`localPath`),_,_,_),_) =>
          val soapRequest = new SoapRequest (log, x.request)
          if (soapRequest.isConfigurationUpdate) {
            // The matching request gets no defaultResponse here.
            finished
          } else {
            defaultResponse (x)
          }
        case _ => log.debug (s"Unhandled message: $x")
      }
    case x@_ => log.debug (s"Unhandled message: $x")
  }
}
