/*
 * Drives an FT1_2 link against a Line that plays the other station. The Line is created before the
 * link so that it is already listening when the link opens its port, and accept then takes that
 * connection. Primary-station tests start line.answer before calling the link, because the link's
 * call waits for the reply. Secondary-station tests write raw frames and read what the link sends
 * back.
 */
package velsato.comm;

import static org.junit.Assert.*;
import static velsato.comm.Line.bytes;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FT1_2Test {

  private Line line;
  private FT1_2 link;

  @Before
  public void open() throws IOException {
    line = new Line();
    link = new FT1_2();
    line.accept();
  }

  @After
  public void close() throws IOException {
    link.close();
    line.close();
  }

  // primary station: sending

  @Test
  public void resetAndUserDataAreAcknowledged() throws Exception {
    FutureTask<byte[]> reset = line.answer(4, 0xE5);
    assertTrue(link.sendRESET());
    assertArrayEquals(bytes(0x10, 0x60, 0x60, 0x16), reset.get());

    FutureTask<byte[]> udat = line.answer(10, 0x10, 0x80, 0x80, 0x16);
    assertTrue(link.sendUDAT(new byte[] {1, 2, 3}));
    // Length 4 counts the control byte 0x53 and three data bytes, and the checksum 0x59 is 0x53 +
    // 1 + 2 + 3.
    assertArrayEquals(bytes(0x68, 0x04, 0x04, 0x68, 0x53, 0x01, 0x02, 0x03, 0x59, 0x16), udat.get());
  }

  @Test
  public void unansweredFrameIsRepeatedThenFails() throws Exception {
    // Nobody answers, so sendRESET returns false after sending the reset REPEAT_LIMIT times; the
    // copies wait in the socket and are read afterwards.
    assertFalse(link.sendRESET());
    for (int i = 0; i < FT1_2.REPEAT_LIMIT; i++)
      assertArrayEquals(bytes(0x10, 0x60, 0x60, 0x16), line.read(4));
  }

  @Test
  public void tooMuchDataFails() throws Exception {
    assertFalse(link.sendUDAT(new byte[23]));
    // nothing went out: the next frame is the reset
    FutureTask<byte[]> reset = line.answer(4, 0xE5);
    assertTrue(link.sendRESET());
    assertEquals(0x10, reset.get()[0]);
  }

  // primary station: requests

  @Test
  public void statusAndClass1Requests() throws Exception {
    FutureTask<byte[]> status = line.answer(4, 0x10, 0x8B, 0x8B, 0x16);
    assertTrue(link.reqSTATUS());
    assertArrayEquals(bytes(0x10, 0x69, 0x69, 0x16), status.get());

    // The reply's checksum 0xA9 is 0x88 + 0x0A + 0x0B + 0x0C, and reqCLASS1 returns its three data
    // bytes.
    line.answer(4, 0x68, 0x04, 0x04, 0x68, 0x88, 0x0A, 0x0B, 0x0C, 0xA9, 0x16);
    assertArrayEquals(bytes(0x0A, 0x0B, 0x0C), link.reqCLASS1());

    // A fixed-length reply carries no data, so reqCLASS1 gives null.
    line.answer(4, 0x10, 0x8B, 0x8B, 0x16);
    assertNull(link.reqCLASS1());
  }

  // secondary station

  private final List<String> indications = new CopyOnWriteArrayList<>();

  /**
   * The listener records the indication before it replies, so once the test has read the reply the
   * list already holds it. The list is copy-on-write because the receiver thread adds to it while
   * the test thread reads it. IOException is wrapped because the listener cannot throw it.
   */
  private void listen(final boolean respond) {
    link.setListener((data, control) -> {
      indications.add(control + (data == null ? "" : java.util.Arrays.toString(data)));
      try {
        if (respond) link.sendResponse(new byte[] {7, 8});
        else link.sendACK(data);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    });
  }

  @Test
  public void class1RequestIsRespondedAndRepeatAnsweredAgain() throws Exception {
    listen(true);
    // The checksum 0x17 is 0x08 + 7 + 8. The repeated request gets the same response, but no
    // second indication.
    byte[] response = bytes(0x68, 0x03, 0x03, 0x68, 0x08, 0x07, 0x08, 0x17, 0x16);
    line.write(0x10, 0xCA, 0xCA, 0x16);
    assertArrayEquals(response, line.read(9));
    line.write(0x10, 0xCA, 0xCA, 0x16);
    assertArrayEquals(response, line.read(9));
    assertEquals("[10]", indications.toString());
  }

  @Test
  public void userDataIsAcknowledgedAndRepeatOnlyAcknowledged() throws Exception {
    listen(false);
    for (int repeat = 0; repeat < 3; repeat++) {
      // The same frame is sent three times: every copy is acknowledged with 0xE5, but only the
      // first reaches the listener, as control 3 with its data.
      line.write(0x68, 0x04, 0x04, 0x68, 0xD3, 0x01, 0x02, 0x03, 0xD9, 0x16);
      assertArrayEquals(bytes(0xE5), line.read(1));
    }
    assertEquals("[3[1, 2, 3]]", indications.toString());
  }

  @Test
  public void frameWithWrongChecksumReachesNobody() throws Exception {
    listen(false);
    // The checksum byte 0x00 is not 0xD9, the sum of control and data, so this frame gets no
    // answer. The next frame, with 0xF3 + 0x09 = 0xFC, gives the single acknowledgement read
    // below.
    line.write(0x68, 0x04, 0x04, 0x68, 0xD3, 0x01, 0x02, 0x03, 0x00, 0x16);
    line.write(0x68, 0x02, 0x02, 0x68, 0xF3, 0x09, 0xFC, 0x16);
    assertArrayEquals(bytes(0xE5), line.read(1));
    assertEquals("[3[9]]", indications.toString());
  }

  // the link

  @Test
  public void oneLinkAtATime() throws Exception {
    try {
      new FT1_2();
      fail("a second link opened");
    } catch (IOException expected) {
    }
    link.close();
    // The replacement opens once the first link is closed, and @After closes it.
    link = new FT1_2();
  }
}
