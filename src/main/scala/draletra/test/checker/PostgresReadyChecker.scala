/*
 * Docker readiness check for Postgres. It opens and closes a JDBC connection to the container with
 * the given credentials. Once that succeeds, the andThen follow-up runs, and its result becomes
 * the readiness answer.
 */
package draletra.test.checker

import java.sql.DriverManager

import com.whisk.docker.{DockerCommandExecutor, DockerContainerState, DockerReadyChecker}

import scala.concurrent.{ExecutionContext, Future}

case class PostgresReadyChecker( user: String, password: String, port: Option[Int], host: Option[String], andThen: () => Future[Boolean] = () => Future.successful(true)) extends DockerReadyChecker {

  override def apply(container: DockerContainerState)(implicit docker: DockerCommandExecutor, ec: ExecutionContext): Future[Boolean] = {
    container
      .getPorts()
      .map(p => {
        Class.forName("org.postgresql.Driver")
        // Throws if host is None; an explicit port takes precedence over the host port of container port 5432.
        val url = s"jdbc:postgresql://${host.get}:${port.getOrElse(p(5432))}/?loggerLevel=OFF"
        // A failed connection throws, which fails the Future rather than yielding false; only a
        // null connection gives false.
        val res = Option(DriverManager.getConnection(url, user, password)).map(_.close).isDefined
        if (res) println(s"Postgres started on port: ${port.getOrElse(p(5432))}")
        res
      }
      ).flatMap {
      case true => andThen()
      case false => Future(false)
    }
  }
}
