/*
 * Describes a two-container k3s cluster for docker-testkit tests: a control-plane-only server and
 * one agent node that joins it through a container link and a shared cluster secret. The server
 * writes its kubeconfig into a temporary host directory, so tests read it from kubeconfigPath. The
 * node sees hostMountDirectory read-only at nodeMountDirectory. Temporary directories appear
 * lazily, the first time a path or container is touched.
 */
package draletra.test.docker

import java.nio.file.{Files, Path}
import java.util.UUID

import com.whisk.docker.{ContainerLink, DockerContainer, DockerReadyChecker, VolumeMapping}

trait K3SCluster {

  private val k3sDockerImage = "rancher/k3s:v0.6.1"

  /**
   * One UUID per instance suffixes both container names, so two clusters can run side by side.
   */
  private lazy val random = UUID.randomUUID().toString
  private val serverName = s"k3s-server-$random"
  private val clientName = s"k3s-node-$random"

  private val clusterSecret = "somethingtotallyrandom"

  private val kubeconfigFilename = "kubeconfig.yaml"
  private lazy val tmpDir = Files.createTempDirectory("DockerK3SCluster_")
  private lazy val kubeconfigDirectory = {
    val path = tmpDir.resolve("kubeconfig")
    Files.createDirectories(path)
    path
  }
  lazy val hostMountDirectory = {
    val path = tmpDir.resolve("tmp")
    Files.createDirectories(path)
    path
  }
  lazy val kubeconfigPath: Path = kubeconfigDirectory.resolve(kubeconfigFilename)
  val nodeMountDirectory = "/hostmount"

  val k3sServerPort = 6443

  /**
   * The path given to toRealPath must already exist, and forcing kubeconfigDirectory creates it;
   * mode 666 lets the host user read the kubeconfig the server writes into /output.
   */
  private lazy val server = new DockerContainer(k3sDockerImage, name = Some(serverName))
    .withCommand("server", "--disable-agent", "--https-listen-port", k3sServerPort.toString)
    .withEnv(
      s"K3S_CLUSTER_SECRET=$clusterSecret",
      "K3S_KUBECONFIG_OUTPUT=/output/" + kubeconfigFilename,
      "K3S_KUBECONFIG_MODE=666"
    )
    .withVolumes(Seq(VolumeMapping(host = kubeconfigDirectory.toRealPath().toString, container = "/output", rw = true)))
    .withPorts(k3sServerPort -> Some(k3sServerPort))
    .withReadyChecker(DockerReadyChecker.LogLineContains("k3s is up and running"))

  /**
   * The link alias "server" is the hostname used in K3S_URL; readiness needs both log lines.
   */
  private lazy val node = new DockerContainer(k3sDockerImage, name = Some(clientName))
    .withEnv(
      s"K3S_URL=https://server:$k3sServerPort",
      s"K3S_CLUSTER_SECRET=$clusterSecret"
    )
    .withVolumes(Seq(VolumeMapping(host = hostMountDirectory.toRealPath().toString, container = nodeMountDirectory, rw = false)))
    .withLinks(ContainerLink(server, "server"))
    .withReadyChecker(
      DockerReadyChecker.And(
        DockerReadyChecker.LogLineContains("Successfully registered node"),
        DockerReadyChecker.LogLineContains("Node controller sync successful")
      )
    )

  /**
   * The server is listed before the node that links to it.
   */
  lazy val k3sContainers = List(server, node)
}
