package sandbox.testsuite.common

import akka.actor.{ActorLogging, ActorRef, Actor, Props}

import galleza.ObjectFactory

// changing configuration of the Mock-up service
case class ConfigService(wrongServiceResponse: Boolean)
// Start or Update the Service
case class StartService(requestId: String, duration: Int)
case class UpdateService(requestId: String, duration: Int)
// ask current state of the Service
case object AskState
case object StopService

//------------------------------------------------------------------------------------------
// This is Mock-up for a Service actor
class Service(distributorRef: ActorRef, objectType: String, objectId: String) extends Actor with ActorLogging {
  import sandbox.testsuite._

  /**
   * Created as a child, so it stops with this actor.
   */
  val timeOutRef = context.actorOf(TimeOut.props(self), "timeOut")
  var state = "OFF"
  var wrongServiceResponse = false

  // actor's 'receive' function
  override def receive: Receive = {
    // TIMEOUT is handled in any state and always reports AVAILABLE/INACTIVE, then forces OFF.
    case TIMEOUT =>
      distributorRef ! ADD(ObjectFactory.createServiceStatusUpdate(
        "AVAILABLE", "INACTIVE", objectType, objectId))
      state = "OFF"
    case ConfigService(wsr) => wrongServiceResponse = wsr
    case AskState =>
      log.debug(s"AskState: $objectType, $objectId -> $state")
      // reply with the current state to the sender
      sender() ! state
    // Start the Service if it is currently OFF
    case StartService(requestId, duration) =>
      if (state == "OFF")  {
        timeOutRef ! StartTimer(duration)
        // Send a wrong response if configured to do so
        if (wrongServiceResponse) {
          distributorRef ! ADD(ObjectFactory.createServiceResponse(requestId, "ACCEPTED", objectType, "UNKNOWN"))
        } else {
          distributorRef ! ADD(ObjectFactory.createServiceResponse(requestId, "ACCEPTED", objectType, objectId))
          distributorRef ! ADD(ObjectFactory.createServiceStatusUpdate("UNAVAILABLE", "ACTIVE", objectType, objectId))
          // change machine state
          state = "ON"
        }
      } else {
        distributorRef ! ADD(ObjectFactory.createServiceResponse(requestId, "REJECTED", objectType, objectId, "service is unavailable but requested"))
      }

    // Check if Service is in ON state then send only ServiceResponse
    case UpdateService(requestId, duration) =>
      // Restarts the timer with the new duration; a Service that is OFF is never started by an
      // update.
      if (state == "ON") {
        // refresh timer
        timeOutRef ! StartTimer(duration)
        distributorRef ! ADD(ObjectFactory.createServiceResponse(requestId, "ACCEPTED", objectType, objectId))
      } else {
        distributorRef ! ADD(ObjectFactory.createServiceResponse(requestId, "REJECTED", objectType, objectId, "Service state already OFF"))
      }

    // Ignored without any reply when the Service is already OFF.
    case StopService =>
      // Stop time-out timer
      if (state == "ON") {
        timeOutRef ! CancelTimer
        distributorRef ! ADD(ObjectFactory.createServiceStatusUpdate("AVAILABLE", "INACTIVE", objectType, objectId))
        // change machine state
        state = "OFF"
      }
    case msg => log.debug(s"Unhandled message: $msg")
  }
}

object Service {
  def props(distributorRef: ActorRef, objectType: String, objectId: String): Props =
    // Arguments are matched to the constructor by reflection at runtime, so they must follow its
    // order and types.
    Props(classOf[Service], distributorRef, objectType, objectId)
}
