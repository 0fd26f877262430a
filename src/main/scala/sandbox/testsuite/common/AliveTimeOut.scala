/*
 * Sends ALIVE_TIMEOUT to the given actor every aliveTimeout seconds, controlled by string
 * messages. Start and Reset restart the period from zero, Stop halts it, and stopping this actor
 * cancels it too.
 */
package sandbox.testsuite.common

import akka.actor.{Actor, ActorLogging, ActorRef, Cancellable, Props}

import java.util.concurrent.TimeUnit
import scala.concurrent._
import scala.concurrent.duration.Duration

case object ALIVE_TIMEOUT

// start and stop it with a String message => "Start", "Stop"
object AliveTimeOut {
  def props(actorRef: ActorRef, timeout: Int): Props = Props(classOf[AliveTimeOut], actorRef, timeout)

}

class AliveTimeOut(actorRef: ActorRef, aliveTimeout: Int) extends Actor with ActorLogging {
  import ExecutionContext.Implicits.global

  /**
   * Null until the first Start or Reset, which is why cancelTimer checks for null.
   */
  var timer :Cancellable = null

  private def createTimer(): Unit = {
    // The first send comes after one full period, so an aliveTimeout of 5 gives sends at 5 s, 10
    // s, and so on.
    timer = context.system.scheduler.schedule(Duration.create(aliveTimeout, TimeUnit.SECONDS), Duration.create(aliveTimeout, TimeUnit.SECONDS), actorRef, ALIVE_TIMEOUT)
  }

  private def cancelTimer(): Unit = {
    if (timer != null && !timer.isCancelled) timer.cancel()
  }

  override def postStop(): Unit = cancelTimer

  override def receive: Receive = {
    case "Start" =>
      cancelTimer
      createTimer

    case "Stop" =>
      cancelTimer

    case "Reset" =>
        cancelTimer
        createTimer
  }
}
