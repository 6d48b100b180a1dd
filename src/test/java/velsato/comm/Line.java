/*
 * Plays the far end of the RS232 line for tests. It listens on loopback, accept binds it to one
 * connecting port, and read, write and answer then exchange raw bytes on that connection. A later
 * accept replaces the connection; close ends the current one and the listener.
 */
package velsato.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;

/**
 * The other end of the RS232 line in the tests: listens on the port that rs232.port names.
 */
public class Line {

  private final ServerSocket server;
  private Socket socket;

  public Line() throws IOException {
    server = new ServerSocket(Integer.getInteger("rs232.port"), 5, InetAddress.getLoopbackAddress());
  }

  /* Accepts the port opened since this line listens. */
  public void accept() throws IOException {
    socket = server.accept();
    // A five-second timeout makes a missing reply fail the read instead of hanging the test.
    socket.setSoTimeout(5000);
  }

  public byte[] read(int n) throws IOException {
    byte[] bytes = new byte[n];
    InputStream in = socket.getInputStream();
    for (int got = 0; got < n; ) {
      // A socket read may return fewer bytes than asked, so this loops until n bytes have arrived;
      // end of stream before that is an error.
      int r = in.read(bytes, got, n - got);
      if (r < 0) throw new IOException("end of line");
      got += r;
    }
    return bytes;
  }

  public void write(int... bytes) throws IOException {
    OutputStream out = socket.getOutputStream();
    out.write(bytes(bytes));
    out.flush();
  }

  /* Reads n bytes in another thread, then writes reply. */
  public FutureTask<byte[]> answer(final int n, final int... reply) {
    // The reply is written only after all n request bytes have come in; get returns those bytes or
    // rethrows a read or write failure wrapped in ExecutionException.
    FutureTask<byte[]> task = new FutureTask<>(() -> {
      byte[] got = read(n);
      write(reply);
      return got;
    });
    new Thread(task).start();
    return task;
  }

  public void close() throws IOException {
    // socket is null if accept never ran.
    if (socket != null) socket.close();
    server.close();
  }

  public static byte[] bytes(int... values) {
    byte[] bytes = new byte[values.length];
    // Only the low eight bits are kept, so 0xE5 becomes the byte -27.
    for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
    return bytes;
  }
}
