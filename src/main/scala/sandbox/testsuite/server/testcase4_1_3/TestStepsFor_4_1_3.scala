/*
 * Runs one server-side test step as an actor that moves through the receive, secondOpenSession,
 * sessionOpened and subscribed states using context.become. In the first state a POST on localPath
 * is only parsed. The next POST must be an accepted open-session before the alive timer starts.
 * After an accepted subscribe, the actor pushes a configuration update and then a status update,
 * and an accepted close-session while subscribed ends the step through finished. reset clears both
 * message id counters, stops the alive timer and resets the distributor before returning to
 * receive.
 */
package sandbox.testsuite.server.testcase4_1_3

import akka.actor._
import sandbox.testsuite.common._
import spray.http.Uri.Path
import spray.http._
import galleza._
import sandbox.testsuite._

object TestStepsFor_4_1_3 {
	def props(testCase: ActorRef, request: ActorRef) = Props(classOf[TestStepsFor_4_1_3], testCase, request)
}

class TestStepsFor_4_1_3(testCase: ActorRef, request: ActorRef) extends TestStep(testCase, request) with ServerTestStep {
	
	// This runs at construction, so each new step numbers its outgoing messages from a fresh
	// counter.
	ObjectFactory.SendMessageId.reset
	
	/**
	 * Each send takes the next SendMessageId, so the order of calls decides the ids, and the
	 * distributor receives the message wrapped in ADD.
	 */
	private def sendAlive(): Unit = {
		log.debug("sendAlive")
		distributorRef ! ADD(ObjectFactory.createAlive(localId, remoteId, ObjectFactory.SendMessageId.nextId, ObjectFactory.createTimeStamp))
	}
	private def sendConfiguration(): Unit = {
		log.debug("sendConfiguration")
		distributorRef ! ADD(ObjectFactory.createConfigurationUpdate(localId, remoteId, ObjectFactory.SendMessageId.nextId, ObjectFactory.createTimeStamp))
	}
	private def sendStatus(): Unit = {
		log.debug("sendStatus")
		distributorRef ! ADD(ObjectFactory.createStatusUpdate(localId, remoteId, ObjectFactory.SendMessageId.nextId, ObjectFactory.createTimeStamp))
	}
	
	/**
	 * Returns to the first state, so the whole open-session sequence has to be repeated.
	 */
	private def reset(): Unit = {
		log.debug("become receive")
		ObjectFactory.SendMessageId.reset
		ObjectFactory.ReceiveMessageId.reset
		aliveTimeOutRef ! "Stop"
		distributorRef ! RESET
		context.become(receive)
	}
	
	override def receive: Receive = {
		case ReqCont(request @ HttpRequest(HttpMethods.POST, Path(`localPath`), _, _, _), _) =>
			// The request is parsed but no response is sent here, and any POST on localPath moves
			// on to secondOpenSession.
			new SoapRequest(log, request)
			context.become(secondOpenSession)
		
		case m => log.debug(s"Unhandled message: $m")
	
	}
	
	def secondOpenSession:Receive = {
		case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Path(`localPath`), _, _, _), _) =>
			val sr = new SoapRequest(log, request)
			// This state passes false to createResponse, while the later states pass true.
			val acknowledge = sr.createResponse(localId, remoteId, false, timeDifference)
			sendResponse(cont, acknowledge)
			// An acknowledge without ACCEPTED, or an accepted request that is not open-session,
			// falls back to reset.
			if (acknowledge.contains("ACCEPTED")) {
				if (sr.isOpenSession) {
					distributorRef ! RESET
					aliveTimeOutRef ! "Start"
					context.become(sessionOpened)
				}
				else reset
			} else reset
			
		case m => log.debug(s"Unhandled message: $m")
	}
	
	def sessionOpened:Receive = {
		case TIMEOUT => log.info("TIMEOUT")
		
		case ALIVE_TIMEOUT =>
			log.info("ALIVE_TIMEOUT")
			sendAlive
		
		case SEND_REQUEST(r) =>
			// Sending a request resets the alive timer before the request goes out.
			aliveTimeOutRef ! "Reset"
			sendRequest(r)
			
		case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Path(`localPath`), _, _, _), _) =>
			val sr = new SoapRequest(log, request)
			val acknowledge = sr.createResponse(localId, remoteId, true, timeDifference)
			sendResponse(cont, acknowledge)
			// An accepted request other than subscribe fails the test, and an acknowledge with
			// neither ACCEPTED nor FAILURE leaves the state unchanged.
			if (acknowledge.contains("ACCEPTED")) {
				if (sr.isSubscribe) {
					// Configuration is sent before status, so it gets the lower message id.
					sendConfiguration
					sendStatus
					log.debug("become subscribed")
					context.become(subscribed)
				} else failed()
			} else if (acknowledge.contains("FAILURE")) reset
		
		case response:HttpResponse =>
			val soapResponse = createSoapResponse(response)
			// Accepted responses go to the distributor, and any other response restarts from
			// receive.
			if (soapResponse.isAccepted) distributorRef ! RETURN_RESPONSE(soapResponse)
			else reset
		
		case m => log.debug(s"Unhandled message: $m")
	}
	
	def subscribed:Receive = {
		
		// In sessionOpened a TIMEOUT is only logged, but after subscribing it fails the test.
		case TIMEOUT =>
			log.info("TIMEOUT")
			failed()
			
		case ALIVE_TIMEOUT => log.info("ALIVE_TIMEOUT"); sendAlive
		case SEND_REQUEST(r) =>
			aliveTimeOutRef ! "Reset"
			sendRequest(r)
			
		case cont @ ReqCont(request @ HttpRequest(HttpMethods.POST, Path(`localPath`), _, _, _), _) =>
			val soapRequest = new SoapRequest(log, request)
			val acknowledge = soapRequest.createResponse(localId, remoteId, true, timeDifference)
			sendResponse(cont, acknowledge)
			if (acknowledge.contains("ACCEPTED")) {
				// Only an accepted close-session finishes the step, and any other accepted request
				// fails it.
				if (soapRequest.isCloseSession) {
					finished
				}
				else {
					failed()
				}
			} else if (acknowledge.contains("FAILURE")) {
				reset
			}
			
		case response:HttpResponse =>
			val soapResponse = createSoapResponse(response)
			if (soapResponse.isAccepted) distributorRef ! RETURN_RESPONSE(soapResponse)
			else reset
		
		case m => log.debug(s"Unhandled message: $m")
			
	}
	
}
