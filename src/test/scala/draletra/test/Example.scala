/*
 * Runs the library end to end as a program. A global environment starts, the draletra databases
 * are listed over JDBC, and the environment stops. Then the privileged K3S kit starts, reports
 * whether its kubeconfig exists, and stops.
 */
package draletra.test

import java.nio.file.Files
import java.sql.DriverManager

import draletra.test.docker._

/**
 * The library as a user mixes it: Postgres with evolutions, RabbitMQ and MinIO in a global
 * environment, then a K3S cluster on the privileged kit.
 */
object Example extends App {
  val env = new GlobalEnvironment with PostgresDocker with EvolutionsDocker with RabbitDocker with MinioDocker {
    override val evolutionsImage = "example/evolutions"
    override val evolutionsCommand = "env | grep ^DB_"
    // Ports bound by name before start can be read back afterwards through getPort.
    override val postgresPort = bindPort("postgres")
    override val rabbitPort = bindPort("rabbit")
    override def evolutionsFunction = performEvolutions()
  }
  // Only registered containers take part in startAllOrFail and stopAllQuietly.
  env.registerContainers(env.postgresContainer, env.rabbitContainer, env.minioContainer)
  env.startAllOrFail()
  println(s"Postgres on ${env.hostIp}:${env.getPort("postgres").get}, RabbitMQ on port ${env.getPort("rabbit").get}")
  val rows = DriverManager.getConnection(s"jdbc:postgresql://${env.hostIp}:${env.postgresPort}/draletra", "draletra", "draletra")
    .createStatement.executeQuery("select datname from pg_database where datname like 'draletra%' order by 1")
  // Iterator.continually with takeWhile(_.next()) walks the ResultSet row by row.
  println("Databases: " + Iterator.continually(rows).takeWhile(_.next()).map(_.getString(1)).mkString(", "))
  env.stopAllQuietly()

  val cluster = new DockerKitPrivilegedSpotify with K3SCluster {
    // The kit starts exactly the k3sContainers.
    override def dockerContainers = k3sContainers
  }
  cluster.startAllOrFail()
  println(s"Kubeconfig at ${cluster.kubeconfigPath}, present: ${Files.exists(cluster.kubeconfigPath)}")
  cluster.stopAllQuietly()
}
