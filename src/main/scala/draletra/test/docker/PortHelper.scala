/*
 * Picks random high ports for tests.
 */
package draletra.test.docker

trait PortHelper {
  protected def genPort(): Int = {
    val base = 30000
    val top = 65000
    // nextInt(35000) yields 0 to 34999, so the result is 30000 to 64999.
    val rnd = scala.util.Random.nextInt(top - base)
    rnd + base
  }
}
