/*
 * Loads the application configuration once and exposes each setting as a typed value that the test
 * suite reads directly. Every value is read eagerly when the object is first used, so a missing
 * key or a wrong type fails that first use instead of failing later. toString returns a readable
 * dump of the settings only when logConfigOnStart is enabled.
 */
package sandbox.testsuite.common

import com.typesafe.config.ConfigFactory;

object ConfigWrapper {
	/**
	 * ConfigFactory.load merges application config with reference defaults; every val below is
	 * read from this single snapshot during object initialisation, and a missing or mistyped key
	 * throws ConfigException there.
	 */
	final private val config = ConfigFactory.load()
  val logConfigOnStart = config.getBoolean("log-config-on-start")
  // getStringList returns a java.util.List, not a Scala collection.
  val usedTestCases = config.getStringList("usedTestCases")

  val objectId = config.getString("test.objectId")
  val period = config.getInt("test.period")
  val strength = config.getInt("test.strength")
  val useStartService = config.getBoolean("test.client.useStartService")
  val useUpdateServiceAndStop = config.getBoolean("test.client.useUpdateServiceAndStop")
  
  val objectId2 = config.getString("test.objectId2")
  
  val localId = config.getString("local.id")
  val localFakeId = config.getString("local.fakeId")
  val localHost = config.getString("local.host")
  val localPort = config.getInt("local.port")
  val localPath = config.getString("local.path")

  val remoteId = config.getString("remote.id")
  val remoteFakeId = config.getString("remote.fakeId")
  val remoteHost = config.getString("remote.host")
  val remotePort = config.getInt("remote.port")
  val remotePath = config.getString("remote.path")

  val timeCorrection = config.getInt("time.correction")
  val timeDifference = config.getInt("time.difference")
  val timeout = config.getInt("time.timeout")
  val aliveTimeout = config.getInt("time.aliveTimeout")
  val updateTimeout = config.getInt("time.updateTimeout")
  // Derived rather than configured: an updateTimeout of 30 gives a waitTimeout of 40, so it always
  // exceeds updateTimeout by exactly 10 units.
  val waitTimeout = updateTimeout + 10
  
  val logLevel = config.getString("akka.loglevel")
	/**
	 * The spray timeouts are read as raw strings such as they appear in the config, not parsed
	 * into durations.
	 */
	val serverIdleTimeOut = config.getString("spray.can.server.idle-timeout")
	val serverRequestTimeOut = config.getString("spray.can.server.request-timeout")
	val serverTimeOutTimeOut = config.getString("spray.can.server.timeout-timeout")
	val clientIdleTimeOut = config.getString("spray.can.client.idle-timeout")
	val clientRequestTimeOut = config.getString("spray.can.client.request-timeout")
	val clientTimeOutTimeOut = config.getString("spray.can.client.timeout-timeout")

  // Builds the text by appending one "name: value" line per setting; when logConfigOnStart is
  // false it returns the empty string, so callers can print it unconditionally.
  override def toString() = {
    var result = ""
    if (logConfigOnStart) {
      result += "Configuration Items:\n"
      result += s"objectId: ${objectId}\n"
      result += s"period: ${period}\n"
      result += s"useStartService: ${useStartService}\n"
      result += s"useUpdateServiceAndStop: ${useUpdateServiceAndStop}\n"
      result += s"localId: ${localId}\n"
      result += s"localFakeId: ${localFakeId}\n"
      result += s"localHost: ${localHost}\n"
      result += s"localPort: ${localPort}\n"
      result += s"localPath: ${localPath}\n"
      result += s"remoteId: ${remoteId}\n"
      result += s"remoteFakeId: ${remoteFakeId}\n"
      result += s"remoteHost: ${remoteHost}\n"
      result += s"remotePort: ${remotePort}\n"
      result += s"remotePath: ${remotePath}\n"
      result += s"timeCorrection: ${timeCorrection}\n"
      result += s"timeDifference: ${timeDifference}\n"
      result += s"timeout: ${timeout}\n"
      result += s"aliveTimeout: ${aliveTimeout}\n"
      result += s"updateTimeout: ${updateTimeout}\n"
      result += s"waitTimeout: ${waitTimeout}\n"
      result += s"logLevel: ${logLevel}\n"
      result += s"serverIdleTimeOut: ${serverIdleTimeOut}\n"
      result += s"serverRequestTimeOut: ${serverRequestTimeOut}\n"
      result += s"serverTimeOutTimeOut: ${serverTimeOutTimeOut}\n"
      result += s"clientIdleTimeOut: ${clientIdleTimeOut}\n"
      result += s"clientRequestTimeOut: ${clientRequestTimeOut}\n"
      result += s"clientTimeOutTimeOut: ${clientTimeOutTimeOut}\n"
    }
    result
  }
}
