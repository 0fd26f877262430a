/*
 * Checks how SoapRequest.createResponse answers messages built by ObjectFactory, and how
 * SoapResponse reads the acknowledge states. Each test builds message text, answers it through
 * answer with this side as "testsuite" and the peer as "sut", then checks the acknowledge state
 * and its description text. The shared message counters are reset before every test.
 */
package galleza

import org.joda.time.DateTime
import org.junit.{ Before, Test }
import org.junit.Assert._
import sandbox.testsuite.common.ConfigWrapper

class SoapRequestTest {
  import ObjectFactory._

  /**
   * The allowed clock skew in milliseconds, passed to createResponse. The timestamp test sends
   * ±6000 ms to fall outside it and -4000 ms to fall inside it.
   */
  val timeDifference = 5000L

  /**
   * SendMessageId and ReceiveMessageId are shared objects. Without this reset, their numbering
   * would carry over from an earlier test run in the same JVM.
   */
  @Before def resetIds(): Unit = {
    SendMessageId.reset()
    ReceiveMessageId.reset()
  }

  /**
   * Answers as "testsuite" and expects the sender "sut". sessionExists defaults to true, so only
   * tests that pass false see the no-session case.
   */
  def answer(message: String, sessionExists: Boolean = true): SoapResponse =
    new SoapResponse(new SoapRequest(message).createResponse("testsuite", "sut", sessionExists, timeDifference))

  /**
   * The \\ operator searches at every depth, so this finds the acknowledge's description wherever
   * it sits inside the envelope.
   */
  def description(response: SoapResponse): String = (response.xml \\ "description").text

  @Test def checksIdsAndSessionBeforeTheMessageId(): Unit = {
    // destination is checked before source, and neither draws the expected messageId
    val wrongBoth = answer(createSubscribe("other", "other", 1, createTimeStamp))
    assertTrue(wrongBoth.isRejected)
    assertTrue(description(wrongBoth), description(wrongBoth).startsWith("Unknown destinationId"))
    assertTrue(description(answer(createSubscribe("other", "testsuite", 1, createTimeStamp))).startsWith("Unknown sourceId"))
    // without a session only OpenSession gets through
    val noSession = answer(createSubscribe("sut", "testsuite", 1, createTimeStamp), sessionExists = false)
    assertTrue(noSession.isRejected)
    assertEquals("No open session.", description(noSession))
    assertTrue(answer(createOpenSession("sut", "testsuite", 1, createTimeStamp), sessionExists = false).isAccepted)
    // the next expected id is 2
    val wrongId = answer(createSubscribe("sut", "testsuite", 3, createTimeStamp))
    // A wrong messageId gives FAILURE, unlike the id and session checks above, which give
    // REJECTED.
    assertTrue(wrongId.isFailure)
    assertEquals("Incorrect messageId. Expected: 2, observed: 3.", description(wrongId))
  }

  @Test def rejectsTimeStampsOutsideTheTimeDifference(): Unit = {
    val old = answer(createOpenSession("sut", "testsuite", 1, new DateTime().minusMillis(6000).toString))
    assertTrue(old.isFailure)
    assertTrue(description(old).startsWith("Message too old"))
    val future = answer(createOpenSession("sut", "testsuite", 2, new DateTime().plusMillis(6000).toString))
    assertTrue(future.isFailure)
    assertTrue(description(future).startsWith("Message too far in future"))
    assertTrue(answer(createOpenSession("sut", "testsuite", 3, new DateTime().minusMillis(4000).toString)).isAccepted)
  }

  @Test def acceptsAServiceResponseOnlyForTheConfiguredObject(): Unit = {
    // a ServiceResponse goes from local.id (testsuite) to remote.id (sut), and is answered there
    def answerAtPeer(objectId: String) = new SoapResponse(new SoapRequest(createServiceResponse("1", "ACCEPTED", "REROUTING_SERVICE", objectId))
      .createResponse("sut", "testsuite", true, timeDifference))
    assertTrue(answerAtPeer("UNKNOWN").isRejected)
    // createServiceResponse draws its messageId from SendMessageId. Resetting it here lets the
    // second message carry id 1 again, like the first one did.
    resetIds()
    assertTrue(answerAtPeer(ConfigWrapper.objectId).isAccepted)
  }

  @Test def anUnsubscribeIsNoSubscribe(): Unit = {
    val unsubscribe = new SoapRequest(createUnSubscribe("sut", "testsuite", 1, createTimeStamp))
    assertTrue(unsubscribe.isUnsubscribe)
    assertFalse(unsubscribe.isSubscribe)
    assertTrue(new SoapRequest(createSubscribe("sut", "testsuite", 1, createTimeStamp)).isSubscribe)
  }

  @Test def acknowledgeStates(): Unit = {
    val accepted = new SoapResponse(createAcknowledge(1))
    val rejected = new SoapResponse(createAcknowledge(1, "REJECTED"))
    val failure = new SoapResponse(createAcknowledge(1, "FAILURE"))
    // ACCEPTED and REJECTED both count as non-fatal, and only FAILURE counts as fatal.
    assertTrue(accepted.isAccepted && accepted.isNonFatal && !accepted.isFatal)
    assertTrue(rejected.isRejected && rejected.isNonFatal && !rejected.isFatal)
    assertTrue(failure.isFailure && failure.isFatal && !failure.isNonFatal)
  }
}
