/*
 * Runs under DeviceRunner, so System here is the project's class, and checks its console streams
 * against a Line and its arraycopy on overlapping ranges.
 */
package velsato.vm;

import static org.junit.Assert.*;
import static velsato.comm.Line.bytes;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import velsato.comm.Line;
import velsato.comm.RS232;

@RunWith(DeviceRunner.class)
public class SystemTest {

  // listens before System opens its port, whichever test touches System first
  private static Line line;

  @BeforeClass
  public static void listen() throws Exception {
    line = new Line();
  }

  @AfterClass
  public static void hangUp() throws Exception {
    line.close();
  }

  @Test
  public void errIsTheConsolePortAndSettersSwapInAnother() throws Exception {
    // This first use of System opens the console port; the connection and the byte wait at the
    // listener until accept.
    System.err.write('e');
    line.accept();
    assertArrayEquals(bytes('e'), line.read(1));

    // A second port is a second connection, and accept switches the Line to it, so the bytes read
    // next show that out and err now go to other.
    RS232 other = new RS232();
    line.accept();
    System.setOut(other);
    System.setErr(other);
    System.setIn(other);
    System.out.write('o');
    System.err.write('r');
    assertArrayEquals(bytes('o', 'r'), line.read(2));
    line.write('i');
    assertEquals('i', System.in.read());
  }

  @Test
  public void arraycopyCopiesOverlappingRanges() {
    int[] numbers = {1, 2, 3, 4, 5};
    Object[] names = {"a", "b", "c", "d"};
    Object[] copy = new Object[3];
    System.arraycopy(names, 1, copy, 0, 3);
    assertArrayEquals(new Object[] {"b", "c", "d"}, copy);
    // Copying front to back would overwrite each source element before reading it and give
    // 1,1,1,1,1; the expected 1,1,2,3,4 needs a copy from the back. Copying leftward, 2,3,4 over
    // positions 0 to 2, gives 2,3,4,3,4.
    System.arraycopy(numbers, 0, numbers, 1, 4);
    assertArrayEquals(new int[] {1, 1, 2, 3, 4}, numbers);
    System.arraycopy(numbers, 2, numbers, 0, 3);
    assertArrayEquals(new int[] {2, 3, 4, 3, 4}, numbers);
  }
}
