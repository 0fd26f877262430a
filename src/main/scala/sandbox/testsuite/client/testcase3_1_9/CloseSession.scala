package sandbox.testsuite.client.testcase3_1_9

import akka.actor.{ActorRef, Props}
import spray.http.{HttpRequest, Uri, HttpMethods}
import sandbox.testsuite.{TestStep, ClientTestStep, ReqCont, TIMEOUT}
import spray.http.HttpResponse
import galleza.ObjectFactory

/**
 * Props passes the arguments to the constructor by position, so their order must match the class
 * parameters.
 */
object CloseSession {
    def props(testCase: ActorRef, request: ActorRef,
        messageId: Int, testState: String): Props = Props(classOf[CloseSession],
            testCase, request, messageId, testState)
}

/**
 * Sends a closeSession message to the Terminal.
 * Expects a response with the given state.
 * Fails on timeout or on a response with another state.
 *
 * @param testCase the test case that started the test step
 * @param request the ActorRef to the clientRequest server
 * @param messageId the messageId to use for the closeSession message
 * @param testState the expected state in the response message
 */
class CloseSession(testCase: ActorRef, request: ActorRef,
    messageId: Int, testState: String) extends TestStep(testCase, request)
    with ClientTestStep {
    
    // sending close session message
    sendRequest(ObjectFactory.createCloseSession(localId, remoteId, messageId,
            ObjectFactory.createTimeStamp))
    
    override def receive = {
        case TIMEOUT => {
            log.info("TIMEOUT")
            failed()
        }
        // handling of received HttpResponse hopefully for this test step
        case msg: HttpResponse => {
            // Only a response whose state equals testState passes; any other state fails the step,
            // even when the Terminal did answer.
            if  (isState(msg, testState)) { finished }
            else { failed() }
        }
        // received HttpRequest, use default response
        case cont @ ReqCont(HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), _, _, _), _) => {
            defaultResponse(cont)
        }
        case unhandled => log.debug("Unhandled message: " + unhandled)
    }
}
