/*
 * Defines a RabbitMQ container mapped to host port 5672, ready once its log reports startup
 * complete.
 */
package draletra.test.docker

import com.whisk.docker.{DockerContainer, DockerReadyChecker}

trait RabbitDocker {

  // Docker
  val rabbitImage = "rabbitmq:3.7"
  val rabbitPort = 5672
  lazy val rabbitPorts = Seq(5672 -> Some(rabbitPort))
  val rabbitStartedSentence = "Server startup complete"
  lazy val rabbitContainer = DockerContainer(rabbitImage)
    .withPorts(rabbitPorts: _*)
    .withReadyChecker(DockerReadyChecker.LogLineContains(rabbitStartedSentence))
}
