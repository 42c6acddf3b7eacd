package draletra.test.docker

final case class DB(name: String, env: String, configName: String, create: Boolean) {

  def envVar(ip: String, port: Int) = s"$env=jdbc:postgresql://$ip:$port/$name?tcpKeepAlive=true"

  /**
   * None when create is false, as for draletra.
   */
  def statement: Option[String] = if (create) Some(s"create database $name") else None

}
