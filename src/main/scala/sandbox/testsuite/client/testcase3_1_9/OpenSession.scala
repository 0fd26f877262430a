package sandbox.testsuite.client.testcase3_1_9

import akka.actor.{ActorRef, Props}
import spray.http.{HttpRequest, Uri, HttpMethods}
import sandbox.testsuite.{TestStep, ClientTestStep, ReqCont, TIMEOUT}
import spray.http.HttpResponse
import galleza.ObjectFactory

/**
 * The arguments reach the constructor by position through classOf, so this order must match
 * OpenSession's parameters.
 */
object OpenSession {
    def props(testCase: ActorRef, request: ActorRef,
        messageId: Int, testState: String): Props = Props(classOf[OpenSession],
            testCase, request, messageId, testState)
}

/**
 * Sends an openSession message to the Terminal.
 * Expects a response with the given state.
 * Fails on timeout or on a response with another state.
 *
 * @param testCase the test case that started the test step
 * @param request the ActorRef to the clientRequest server
 * @param messageId the messageId to use for the openSession message
 * @param testState the expected state in the response message
 */
class OpenSession(testCase: ActorRef, request: ActorRef,
    messageId: Int, testState: String) extends TestStep(testCase, request)
    with ClientTestStep {
    
    // sending open session message
    sendRequest(ObjectFactory.createOpenSession(localId, remoteId, messageId,
            ObjectFactory.createTimeStamp))
    
    override def receive = {
        case TIMEOUT => {
            log.info("TIMEOUT")
            failed()
        }
        // handling of received HttpResponse hopefully for this test step
        case msg: HttpResponse => {
            // The step passes only on an exact state match, so a rejection counts as success when
            // testState is "FAILURE".
            if  (isState(msg, testState)) { finished }
            else { failed() }
        }
        // received HttpRequest in step interval
        case cont @ ReqCont(HttpRequest(HttpMethods.POST, Uri.Path(`localPath`), _, _, _), _) => {
            defaultResponse(cont)
        }
        case unhandled => log.debug("Unhandled message: " + unhandled)
    }
}
