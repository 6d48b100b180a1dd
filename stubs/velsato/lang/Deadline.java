/*
 * Stand-in for the device VM's deadline, which its scheduler uses; on this JVM FT1_2's receiver
 * only locks on it.
 */
package velsato.lang;

public final class Deadline {

  public Deadline(int ms) {
  }
}
