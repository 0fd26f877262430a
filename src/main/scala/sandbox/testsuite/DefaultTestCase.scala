/*
 * Receive loop for a TestCase that runs its TestSteps one at a time in list order. On each
 * FINISHED it stops the current step, moves `index` forward and calls `start()`. After the last
 * step it sends FINISHED to `testSuite`. FAILED goes up to the suite, and matching POST requests
 * and any HttpResponse go to the current step.
 */
package sandbox.testsuite

import common.ConfigWrapper
import common.AskType
import akka.actor.{ Actor, ActorLogging }
import akka.pattern.ask
import akka.util.Timeout
import spray.http.{ HttpRequest, HttpResponse, Uri, HttpMethods }
import java.util.concurrent.TimeUnit
import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.concurrent.duration._

trait DefaultTestCase extends Actor with ActorLogging {
  this: TestCase =>

  val waitTimeout = ConfigWrapper.waitTimeout
  val objectId = ConfigWrapper.objectId
  val objectId2 = ConfigWrapper.objectId2
  /**
   * Relative path: up to this actor's grandparent, then its child named configStore.
   */
  val configStore = context.actorSelection("../../configStore")
  
  def getType: String = {
    implicit val timeout = Timeout(5.seconds)
    val future = ask(configStore, AskType(ConfigWrapper.objectId)).mapTo[String]
    Await.result(future, Duration(1, TimeUnit.SECONDS))
  }

  override def receive: Receive = {

    // Failed handler, forwards FAILED message from TestStep to TestSuite
    case FAILED => {
      // The step is neither stopped nor advanced here, so the suite must react.
      testSuite ! FAILED
    }

    // Finished handler, starts next TestStep or finishes TestSuite
    case FINISHED => {
      Thread.sleep(500)
      // Stop Test Step
      context.stop(testStep)
      log.info("*** Stop testStep: " + name)
      // With three steps, FINISHED at index 0 or 1 starts the next step, and at index 2 the suite
      // is told FINISHED.
      if (index < (testSteps.length - 1)) {
        index += 1
        start()
      } else {
        testSuite ! FINISHED
      }
    }

    // Incoming service request
    case m @ ReqCont(HttpRequest(HttpMethods.POST, Uri.Path(ConfigWrapper.localPath), _, _, _), _) => {
      testStep ! m
    }

    // Incoming service response
    case m: HttpResponse => {
      testStep ! m
    }

    case m => log.debug(s"Unhandled message: $m")
  }
}
