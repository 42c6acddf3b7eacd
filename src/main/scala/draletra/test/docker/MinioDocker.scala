/*
 * Defines a MinIO container for docker-testkit tests, configured with fixed access keys and a
 * region and serving /tmp.
 */
package draletra.test.docker

import com.whisk.docker.{DockerContainer, DockerReadyChecker}

import scala.concurrent.duration._

trait MinioDocker {

  val minioImage = "minio/minio:RELEASE.2018-06-09T03-43-35Z"
  val minioPort = 9000
  /**
   * Maps container port 9000 to the same host port.
   */
  val minioPortMapping = Seq(9000 -> Some(minioPort))
  val minioAccessKey = "random_access_key"
  val minioSecretKey = "random_secret_key"
  val minioRegion = "eu-west-1"
  val minioDirectory = "/tmp"

  lazy val minioContainer = {
    val container = DockerContainer(minioImage)
      .withPorts(minioPortMapping: _*)
      .withEnv(s"MINIO_ACCESS_KEY=$minioAccessKey", s"MINIO_SECRET_KEY=$minioSecretKey", s"MINIO_REGION=$minioRegion")
      .withCommand("server", minioDirectory)
    // Minio counts as ready once it answers with HTTP 403.
    container.withReadyChecker(
      DockerReadyChecker.HttpResponseCode(port = minioPort, code = 403).within(200.millis).looped(20, 200.millis)
    )
  }
}
