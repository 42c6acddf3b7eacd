/*
 * Shared Docker test environment. Callers reserve host ports under names with bindPort and read
 * them back with getPort. They add container definitions with registerContainer or
 * registerContainers, and dockerContainers returns those ahead of the parent kit's own. The Docker
 * client is built from environment settings, and NetworkHelper supplies the host IP.
 */
package draletra.test

import draletra.test.docker.PortHelper
import com.spotify.docker.client.{DefaultDockerClient, DockerClient}
import com.whisk.docker.impl.spotify.SpotifyDockerFactory
import com.whisk.docker.{DockerContainer, DockerFactory, DockerKit}

import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.concurrent.duration._

class GlobalEnvironment extends DockerKit with NetworkHelper with PortHelper {

  private val client: DockerClient = DefaultDockerClient.fromEnv.build()
  override implicit val dockerFactory: DockerFactory = new SpotifyDockerFactory(client)

  override val StartContainersTimeout: FiniteDuration = 360.seconds

  private val ports = mutable.Map.empty[String, Int]
  private val containers = ListBuffer.empty[DockerContainer]

  /**
   * Rebuilt from the buffer on every call, so only containers registered before the call are
   * included.
   */
  override def dockerContainers: List[DockerContainer] = allContainers() ::: super.dockerContainers

  def bindPort(name: String) : Int = {
    val port = genPort()
    // Binding a name that is already bound replaces its earlier port.
    ports(name) = port
    port
  }
  def getPort(name: String): Option[Int] = ports.get(name)

  def registerContainer(container: DockerContainer): ListBuffer[DockerContainer] = containers += container
  def registerContainers(containers0: DockerContainer*): ListBuffer[DockerContainer] = containers ++= containers0
  def allContainers(): List[DockerContainer] = containers.toList
}
