package draletra.test

package object docker {

  /**
   * The docker package's name for NetworkHelper: containers read hostIp from it.
   */
  type WithHost = NetworkHelper
}
