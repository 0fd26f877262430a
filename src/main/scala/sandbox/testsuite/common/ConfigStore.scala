package sandbox.testsuite.common

import akka.actor.{Props, ActorLogging, Actor}
import scala.xml.Elem

object ConfigStore {
  def props(): Props = Props(classOf[ConfigStore])
}

class ConfigStore extends Actor with ActorLogging {

  val UNKNOWN = "UNKNOWN"
  var xml: Elem = _

  override def receive = {
    case SetConfig(configurationUpdate) => {
      log.debug(s"SetConfig: $configurationUpdate")
      // Replaces the previous config rather than merging with it.
      xml = configurationUpdate
    }
    case AskType(serviceObjectId) => {
      log.debug(s"AskType of: $serviceObjectId")
      sender() ! getType(serviceObjectId)
    }
    case msg => log.debug(s"Unhandled message: $msg")
  }

  /**
   * Search the config-update xml for the updated object and return its objectType
   * @param serviceObjectId ID of the object to look up
   * @return objectType or UNKNOWN if ID is not found in the config
   */
  def getType(serviceObjectId: String): String = {
    // Until the first SetConfig arrives, xml is null and every lookup answers UNKNOWN.
    if (xml == null) {
      return UNKNOWN
    }
    val updates = xml \\ "updated"
    // When several updated elements share the objectId, the last one in document order wins,
    // because each match replaces the accumulated result.
    updates.foldLeft(UNKNOWN)((result, updated) => {
      val objectId = (updated \ "objectRef" \ "@objectId").text
      val objectType = (updated \ "objectRef" \ "@objectType").text
      if (objectId.equals(serviceObjectId))
        objectType
      else
        result
    })
  }
}

case class AskType(objectId: String)
case class SetConfig(configurationUpdate: Elem)
