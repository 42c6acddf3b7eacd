/*
 * Plugs a Docker client configured from environment settings into DockerKit, so each executor the
 * factory creates is a PrivilegedSpotifyDockerCommandExecutor bound to that client's host.
 */
package draletra.test.docker

import draletra.test.docker.impl.PrivilegedSpotifyDockerCommandExecutor
import com.spotify.docker.client.{DefaultDockerClient, DockerClient}
import com.whisk.docker.{DockerCommandExecutor, DockerFactory, DockerKit}

trait DockerKitPrivilegedSpotify extends DockerKit {

  override implicit val dockerFactory: DockerFactory =
    new PrivilegedSpotifyDockerFactory(DefaultDockerClient.fromEnv().build())

  private class PrivilegedSpotifyDockerFactory(client: DockerClient) extends DockerFactory {

    override def createExecutor(): DockerCommandExecutor = new PrivilegedSpotifyDockerCommandExecutor(client.getHost, client)
  }
}
