/*
 * Defines a Postgres container for docker-testkit tests, reached through hostIp from WithHost. It
 * counts as ready only once PostgresReadyChecker connects and then the evolutions hook's Future
 * completes, so migrations can run inside the readiness wait.
 */
package draletra.test.docker

import draletra.test.checker.PostgresReadyChecker
import com.whisk.docker.DockerContainer

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.language.postfixOps

trait PostgresDocker extends WithHost {

  // Docker
  val defaultPostgresPort = 5432
  val postgresImage = "postgres:11.16-bullseye"
  /**
   * Override this to run migrations; the default succeeds at once.
   */
  def evolutionsFunction: Future[Boolean] = Future.successful(true)
  /**
   * Wrapped as a thunk so the checker can invoke the hook only after connecting.
   */
  private val runEvolutions: () => Future[Boolean] = () => evolutionsFunction

  /**
   * Host port that container port 5432 maps to.
   */
  val postgresPort = 5432
  lazy val postgresPorts = Seq(defaultPostgresPort -> Some(postgresPort))
  val postgresContainerName = "draletraPostgres"
  val postgresDatabase = "draletra"
  val postgresUser = "draletra"
  val postgresPassword = "draletra"
  val postgresRootPassword = "draletra"

  lazy val postgresContainer = DockerContainer(postgresImage, name = Some(postgresContainerName))
    .withPorts(postgresPorts: _*)
    .withEnv(
      s"POSTGRES_DATABASE=$postgresDatabase",
      s"POSTGRES_USER=$postgresUser",
      s"POSTGRES_PASSWORD=$postgresPassword",
      s"POSTGRES_ROOT_PASSWORD=$postgresRootPassword"
    )
    .withCommand("postgres", "-c", "fsync=off", "-c", "synchronous_commit=off")
    .withReadyChecker(
      new PostgresReadyChecker(user = postgresUser,
                               password = postgresPassword,
                               port = Some(postgresPort),
                               host = Some(hostIp),
                               andThen = runEvolutions).looped(300, 100 millis)
    )
}
