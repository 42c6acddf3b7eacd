/*
 * Unit tests that need no containers: DB's JDBC variable and create statement, which default
 * databases are created, bindPort's range and rebinding, and hostIp.
 */
package draletra.test

import draletra.test.docker.{DB, Databases}
import org.scalatest.funsuite.AnyFunSuite

class RulesSpec extends AnyFunSuite {

  test("a DB gives its JDBC variable and a create statement only when created; only draletra is not") {
    assert(DB("a", "DB_A", "a", create = true).envVar("h", 1) == "DB_A=jdbc:postgresql://h:1/a?tcpKeepAlive=true")
    assert(DB("a", "DB_A", "a", create = true).statement.contains("create database a"))
    assert(DB("a", "DB_A", "a", create = false).statement.isEmpty)
    assert(new Databases {}.databases.filterNot(_.create).map(_.name) == Seq("draletra"))
  }

  test("bound ports lie in 30000..64999, a second bind replaces the first, an unbound name has none") {
    val env = new GlobalEnvironment
    // With 2000 binds, any port outside the range is likely to show up.
    val ports = (1 to 2000).map(i => env.bindPort(s"p$i"))
    assert(ports.forall(p => p >= 30000 && p < 65000))
    val second = env.bindPort("p1")
    assert(env.getPort("p1").contains(second) && env.getPort("none").isEmpty)
  }

  test("hostIp is the address that dockerhost names") {
    assert(new NetworkHelper {}.hostIp == "127.1.0.1")
  }
}
