/*
 * Keeps at most one pending one-shot timer and has the scheduler send TIMEOUT to the actor given
 * at construction when it expires. A StartTimer replaces any running timer, and CancelTimer stops
 * it.
 */
package sandbox.testsuite.common

import java.util.concurrent.TimeUnit

import akka.actor.{Actor, ActorLogging, ActorRef, Cancellable, Props}
import sandbox.testsuite.TIMEOUT

import scala.concurrent.duration.Duration

/**
 * The duration is in whole seconds.
 */
case class StartTimer(duration: Int)

case object CancelTimer

object TimeOut {
  def props(actorRef: ActorRef): Props = Props(classOf[TimeOut], actorRef)
}

/**
 * Sends TIMEOUT to the given actor once the started timer expires.
 */
class TimeOut(actorRef: ActorRef) extends Actor with ActorLogging {
  /**
   * Stays null until the first StartTimer, which is why cancelTimer checks for null.
   */
  private var timer: Cancellable = null

  import scala.concurrent.ExecutionContext.Implicits.global

  private def createTimer(duration: Int) = {
    log.debug(s"Start timerOnce for: $duration sec.")
    timer = context.system.scheduler.scheduleOnce(Duration.create(duration, TimeUnit.SECONDS), actorRef, TIMEOUT)
  }

  private def cancelTimer() = {
    if ((timer != null) && (!timer.isCancelled)) {
      log.debug(s"Cancel timerOnce")
      timer.cancel()
    }
  }

  override def receive = {
    case d: StartTimer =>
      // Cancelling first keeps an earlier timer from also firing. For example, StartTimer(5)
      // followed by StartTimer(10) yields a single TIMEOUT after ten seconds.
      cancelTimer()
      createTimer(d.duration)
    case CancelTimer =>
      cancelTimer()
    case msg =>
      log.debug(s"Unhandled message: $msg")
  }
}
