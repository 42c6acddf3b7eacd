/*
 * Picks a host IP that containers can reach. It uses the resolved dockerhost address, else the
 * first address on an up, non-point-to-point interface that is not loopback-like and has no colon.
 */
package draletra.test

import java.net.{InetAddress, NetworkInterface}

import scala.jdk.CollectionConverters._
import scala.util.Try

trait NetworkHelper {

  private def notReachableIp(ip: String): Boolean = ip.startsWith("localhost") || ip.startsWith("127.0") || ip.contains(":")

  val hostIp: String = {
    // A failed lookup gives ":", which counts as unreachable and forces the interface scan.
    val ip = Try(InetAddress.getByName("dockerhost").getHostAddress).toOption.getOrElse(":")
    if (notReachableIp(ip)) {
      NetworkInterface.getNetworkInterfaces
        .asScala.map { ifc =>
        if (ifc.isUp && !ifc.isPointToPoint) {
          ifc.getInetAddresses.asScala.map(_.getHostAddress).toSeq
        } else Nil
      }.flatten.find(ip => !notReachableIp(ip)).get
    } else {
      ip
    }
  }
}
