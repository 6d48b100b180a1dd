/*
 * Stand-in for the device VM's thread extensions.
 */
package velsato.lang;

public final class ThreadExt {

  /* Sleeps ms milliseconds; an interrupt, also one that came before, ends it early. */
  public static void sleep(int ms) throws InterruptedException {
    Thread.sleep(ms);
  }
}
