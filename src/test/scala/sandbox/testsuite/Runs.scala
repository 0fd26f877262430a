/*
 * Runs the suite's Main in separate JVMs and collects their verdicts. freePorts picks two loopback
 * ports, and start launches a JVM with -D settings, writing its output to a log file under
 * target/runs. Run.listening polls until a port accepts connections, and exitCode waits a bounded
 * time for the process to end. run combines these steps, starting whichever side listens first,
 * and assertFinished and assertFailed judge the log text and exit code.
 */
package sandbox.testsuite

import java.io.File
import java.net.{ ServerSocket, Socket }
import java.util.concurrent.TimeUnit
import scala.io.Source
import org.junit.Assert._

/**
 * Runs the program as a user does: the test case in one JVM and its peer in another, on loopback
 * ports, with short timings.
 */
object Runs {
  /**
   * Uses the test class path that Surefire reports when it is set, and otherwise falls back to
   * this JVM's own class path.
   */
  val classPath = sys.props.getOrElse("surefire.test.class.path", sys.props("java.class.path"))
  val javaCommand = new File(new File(sys.props("java.home"), "bin"), "java").getPath
  val logDir = new File("target/runs")
  logDir.mkdirs()

  /**
   * These settings are placed before the caller's settings. A caller value with the same key, such
   * as time.timeout=75, therefore comes later on the command line and takes effect.
   */
  val shortTimes = Seq("time.aliveTimeout=2", "time.updateTimeout=3", "time.timeout=15")

  case class Ports(suite: Int, peer: Int) {
    // the peer swaps ids and ports with the suite
    def suiteSide = Seq(s"local.port=$suite", s"remote.port=$peer")
    def peerSide = Seq("local.id=sut", "remote.id=testsuite", s"local.port=$peer", s"remote.port=$suite")
  }

  def freePorts(): Ports = {
    // Port 0 lets the system pick a free port. Both sockets are closed before returning, so the
    // child processes can bind those ports.
    val sockets = List(new ServerSocket(0), new ServerSocket(0))
    try Ports(sockets(0).getLocalPort, sockets(1).getLocalPort) finally sockets.foreach(_.close())
  }

  case class Run(process: Process, logFile: File) {
    def log: String = { val source = Source.fromFile(logFile); try source.mkString finally source.close() }

    // waits until the program has bound its local port
    def listening(port: Int): Run = {
      // Polls every 200 ms for up to 30 s. If the process has already died, the wait stops at once
      // and the test fails with its log.
      val deadline = System.currentTimeMillis + 30000
      while (!bound(port)) {
        if (System.currentTimeMillis > deadline || !process.isAlive) {
          process.destroyForcibly()
          fail("not listening on " + port + ":\n" + log)
        }
        Thread.sleep(200)
      }
      this
    }

    def exitCode(limit: Int): Int = {
      // Waits at most limit seconds. A process still running after that is killed and the test
      // fails with its log; otherwise its exit value is returned.
      if (!process.waitFor(limit, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        fail(s"no verdict within $limit s:\n$log")
      }
      process.exitValue
    }
  }

  def bound(port: Int): Boolean =
    // A successful connect counts as bound. Any IOException, such as a refused connection, counts
    // as not yet bound.
    try { new Socket("localhost", port).close(); true } catch { case _: java.io.IOException => false }

  def start(name: String, settings: Seq[String], args: String*): Run = {
    val logFile = new File(logDir, name + ".log")
    // Settings become -D system properties placed before -cp, so Main sees them, and the arguments
    // follow the main class.
    val command = Seq(javaCommand) ++ settings.map("-D" + _) ++ Seq("-cp", classPath, "sandbox.testsuite.Main") ++ args
    Run(new ProcessBuilder(command: _*).redirectErrorStream(true).redirectOutput(logFile).start(), logFile)
  }

  /**
   * Starts the listening side first: the reference server before a client case, a server case
   * before the reference client. Ends the peer once the case has ended.
   */
  def run(testCase: String, peer: String, settings: Seq[String] = Nil, peerSettings: Seq[String] = Nil, limit: Int = 90,
          arguments: Seq[String] = null): Result = {
    val ports = freePorts()
    // When arguments is null, the case name alone is passed. StartTest passes Nil to run the
    // program with no arguments.
    def startCase() = start(testCase, shortTimes ++ settings ++ ports.suiteSide, Option(arguments).getOrElse(Seq(testCase)): _*)
    def startPeer() = start(testCase + "-" + peer, shortTimes ++ peerSettings ++ ports.peerSide, peer)
    val (caseRun, peerRun) =
      // TestCase_200 is the reference server, so it must be listening before the client case
      // starts. Otherwise the case is the server: it starts first, and the peer client starts once
      // the case listens.
      if (peer == "TestCase_200") { val p = startPeer().listening(ports.peer); (startCase(), p) }
      else { val c = startCase().listening(ports.suite); (c, startPeer()) }
    // Only the case's exit code and logs form the result. The peer is killed in every outcome,
    // including when exitCode fails.
    try Result(caseRun.exitCode(limit), caseRun.log, peerRun.log) finally peerRun.process.destroyForcibly()
  }

  case class Result(exitCode: Int, log: String, peerLog: String)

  def assertFinished(testCase: String, result: Result): Unit = {
    assertTrue(result.log, result.log.contains(s"FINISHED $testCase successfully"))
    assertEquals(result.log, 0, result.exitCode)
  }

  /**
   * A failed run must log FAILED, contain no FINISHED line for the case, and exit with code 1.
   */
  def assertFailed(testCase: String, result: Result): Unit = {
    assertTrue(result.log, result.log.contains("FAILED"))
    assertFalse(result.log, result.log.contains("FINISHED " + testCase))
    assertEquals(result.log, 1, result.exitCode)
  }
}
