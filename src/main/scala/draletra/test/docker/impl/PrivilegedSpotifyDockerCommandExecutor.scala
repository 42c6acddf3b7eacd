/*
 * Wraps a DockerClient in a JDK dynamic proxy that sets the privileged flag on each container it
 * creates and passes every other call through unchanged. The Spotify executor receives the proxy,
 * so all containers it starts run privileged.
 */
package draletra.test.docker.impl

import java.lang.reflect.{InvocationTargetException, Proxy}

import com.spotify.docker.client.DockerClient
import com.spotify.docker.client.messages.ContainerConfig
import com.whisk.docker.impl.spotify.SpotifyDockerCommandExecutor

/**
 * The Spotify executor, handed a client whose createContainer runs every container privileged.
 */
class PrivilegedSpotifyDockerCommandExecutor(host: String, client: DockerClient)
  extends SpotifyDockerCommandExecutor(host, PrivilegedSpotifyDockerCommandExecutor.privileged(client))

object PrivilegedSpotifyDockerCommandExecutor {

  private def privileged(client: DockerClient): DockerClient =
    Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[DockerClient]), (_, method, args) => {
      if (method.getName == "createContainer") {
        val config = args(0).asInstanceOf[ContainerConfig]
        // Rebuilds the config and its host config with privileged set, then swaps it into the
        // argument array before the call.
        args(0) = config.toBuilder.hostConfig(config.hostConfig.toBuilder.privileged(true).build()).build()
      }
      // Methods without parameters get null args, hence the empty array. Unwrapping
      // InvocationTargetException lets callers see the client's own exception.
      try method.invoke(client, Option(args).getOrElse(Array.empty[AnyRef]): _*)
      catch { case e: InvocationTargetException => throw e.getCause }
    }).asInstanceOf[DockerClient]
}
