/*
 * Runs example.Words through Device.main on its own thread while the test plays its console over a
 * Line. The Line is created first so that the program's console port finds it listening.
 */
package velsato.vm;

import static org.junit.Assert.*;

import org.junit.Test;

import velsato.comm.Line;

public class DeviceTest {

  @Test
  public void runsTheExampleWithTheProjectsConsoleAndVector() throws Throwable {
    Line line = new Line();
    final Throwable[] failure = new Throwable[1];
    Thread program = new Thread(() -> {
      try { Device.main(new String[] {"example.Words"}); } catch (Throwable e) { failure[0] = e; }
    });
    program.start();
    try {
      line.accept();
      // 17 is the length of the prompt; the answer, "three two one" plus '\n', is 14 bytes.
      assertEquals("Type some words: ", new String(line.read(17)));
      line.write("one two  three\r\n".chars().toArray());
      assertEquals("three two one\n", new String(line.read(14)));
      program.join(5000);
      assertNull(failure[0]);
    } finally {
      line.close();
    }
  }
}
