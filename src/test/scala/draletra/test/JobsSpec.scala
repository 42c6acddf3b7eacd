/*
 * Integration tests run the docker package against the engine in stubs.DockerEngine, which is
 * started once when the spec is built. They cover starting and stopping registered containers,
 * Postgres readiness followed by evolutions, how the Postgres ready checker picks its port, and
 * the privileged K3S kit. Most tests stop their containers in a finally block, so the engine's
 * container map is empty before the next test.
 */
package draletra.test

import java.net.{ServerSocket, Socket}
import java.nio.file.Files
import java.sql.DriverManager

import com.spotify.docker.client.DefaultDockerClient
import draletra.test.checker.PostgresReadyChecker
import draletra.test.docker._
import org.scalatest.funsuite.AnyFunSuite
import stubs.DockerEngine

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.util.Try

class JobsSpec extends AnyFunSuite {
  // Forcing the lazy server binds the engine to the DOCKER_HOST port before any test runs.
  DockerEngine.server

  test("a global environment starts its registered RabbitMQ and MinIO containers, then stops them") {
    val env = new GlobalEnvironment with RabbitDocker with MinioDocker {
      override val rabbitPort = bindPort("rabbit")
    }
    env.registerContainers(env.rabbitContainer, env.minioContainer)
    assert(env.dockerContainers == List(env.rabbitContainer, env.minioContainer))
    env.startAllOrFail()
    // Connecting proves that something listens on the bound host port; no data is exchanged.
    new Socket(env.hostIp, env.rabbitPort).close()
    env.stopAllQuietly()
    // Stopping must also remove the containers for the engine's map to end up empty.
    assert(DockerEngine.containers.isEmpty)
  }

  test("Postgres becomes ready, then evolutions create the databases and run the evolutions container") {
    val envFile = Files.createTempFile("evolutions", ".env")
    val env = new GlobalEnvironment with PostgresDocker with EvolutionsDocker {
      override val evolutionsImage = "evolutions"
      // The command writes each DB_ variable it receives to the temp file. Those keys are later
      // compared with each database's env name.
      override val evolutionsCommand = s"env | grep ^DB_ > $envFile"
      override val postgresPort = bindPort("postgres")
      override def evolutionsFunction = performEvolutions()
    }
    env.registerContainer(env.postgresContainer)
    env.startAllOrFail()
    try {
      val url = s"jdbc:postgresql://${env.hostIp}:${env.postgresPort}/draletra"
      val rows = DriverManager.getConnection(url, "draletra", "draletra").createStatement
        .executeQuery("select datname from pg_database where datname like 'draletra%'")
      val names = Iterator.continually(rows).takeWhile(_.next()).map(_.getString(1)).toSet
      assert(names == env.databases.map(_.name).toSet)
      // Splitting on "=" keeps only the variable name, e.g. "DB_A=jdbc:..." gives "DB_A".
      assert(Files.readAllLines(envFile).asScala.map(_.split("=")(0)).toSet == env.databases.map(_.env).toSet)
      // Only the Postgres image is left in the engine, so no evolutions container remains after
      // start.
      assert(DockerEngine.containers.values.map(_.info.path("Config").path("Image").asText).toList == List(env.postgresImage))
    } finally env.stopAllQuietly()
  }

  test("the Postgres checker without a port uses the one published for 5432, and fails when nothing listens") {
    val env = new GlobalEnvironment with PostgresDocker {
      // Mapping 5432 to None lets the engine choose the host port. The checker is given no port,
      // so it must use the one published for 5432.
      lazy val container = postgresContainer.withPorts(5432 -> None)
        .withReadyChecker(PostgresReadyChecker(postgresUser, postgresPassword, None, Some(hostIp)).looped(300, 100.millis))
    }
    env.registerContainer(env.container)
    env.startAllOrFail()
    try {
      // Port 0 yields a free port, and closing the socket leaves nothing listening there.
      val unused = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
      val checker = PostgresReadyChecker("draletra", "draletra", Some(unused), Some(env.hostIp))
      val ready = checker(env.getContainerState(env.container))(env.dockerExecutor, env.dockerExecutionContext)
      assert(Try(Await.result(ready, 10.seconds)).isFailure)
    } finally env.stopAllQuietly()
  }

  test("the privileged kit starts the K3S cluster privileged and writes the kubeconfig") {
    val kit = new DockerKitPrivilegedSpotify with K3SCluster {
      override def dockerContainers = k3sContainers
    }
    kit.startAllOrFail()
    try {
      assert(Files.exists(kit.kubeconfigPath))
      val client = DefaultDockerClient.fromEnv().build()
      kit.k3sContainers.foreach { c =>
        val id = Await.result(kit.getContainerState(c).id, 1.second)
        // A separate client from the environment inspects each container to confirm that the proxy
        // set the privileged flag.
        assert(client.inspectContainer(id).hostConfig().privileged())
      }
    } finally kit.stopAllQuietly()
  }
}
