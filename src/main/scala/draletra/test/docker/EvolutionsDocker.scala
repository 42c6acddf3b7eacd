/*
 * Prepares a linked Postgres container and runs a schema-evolutions image against it.
 * performEvolutions first opens a JDBC connection from the host to create the databases flagged
 * for creation, then starts evolutionsContainer, waits for its log marker and removes it. The
 * container reaches Postgres through the link name and default port, while the JDBC step uses
 * hostIp and the mapped postgresPort.
 */
package draletra.test.docker

import java.sql.DriverManager

import com.typesafe.config.ConfigFactory
import com.whisk.docker.{ContainerLink, DockerCommandExecutor, DockerContainer, DockerContainerManager, DockerReadyChecker}

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

trait EvolutionsDocker extends Databases with WithHost {
  self: PostgresDocker =>

  val evolutionsImage: String

  lazy val config = ConfigFactory.load()

  def postgresLink() = ContainerLink(this.postgresContainer, this.postgresContainerName)

  val evolutionsCommand = "/draletra/bin/run-evolutions-main"

  lazy val evolutionsContainer = {

    val envVars = databases.map(_.envVar(this.postgresContainerName, defaultPostgresPort)) ++ List(
      s"PLAY_CONFIG_FILE=application.conf",
      s"PLAY_LOG_FILE=application-logger.xml"
    )

    DockerContainer(evolutionsImage)
      .withLinks(postgresLink())
      .withEnv(envVars: _*)
      .withEntrypoint("sh", "-c", s"$evolutionsCommand && echo EVOLUTIONS_DONE")
      .withReadyChecker(DockerReadyChecker.LogLineContains("EVOLUTIONS_DONE").looped(90, 1.seconds))
  }

  def performEvolutions()(implicit dockerExecutor: DockerCommandExecutor, executionContext: ExecutionContext): Future[Boolean] = {
    Class.forName("org.postgresql.Driver")
    val url = s"jdbc:postgresql://$hostIp:$postgresPort/?loggerLevel=OFF"
    val conn = DriverManager.getConnection(url, postgresUser, postgresPassword)
    try {
      val statement = conn.createStatement()
      val commands = databases.map(_.statement).flatten
      commands.foreach(statement.executeUpdate)
    } finally conn.close()

    val evolutionsManager = new DockerContainerManager(List(this.evolutionsContainer), dockerExecutor)
    for {
      _ <- evolutionsManager.pullImages()
      _ <- evolutionsManager.initReadyAll(90.seconds)
      // This runs only once the container is ready; a failed pull or a timeout fails the Future
      // and skips removal.
      _ <- Future.traverse(evolutionsManager.states)(_.remove(force = true, removeVolumes = true))
    } yield true
  }

}
