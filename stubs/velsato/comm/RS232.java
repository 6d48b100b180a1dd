/*
 * Stand-in for the device's RS232 port, which is not on this machine. Each port opened is one TCP
 * connection to localhost on the port named by the system property rs232.port, where the other end
 * of the line listens. It must not call java.lang.System: in this build that is the project's
 * own class, which opens this port.
 */
package velsato.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class RS232 implements ConsoleInputStream, ConsoleOutputStream {

  private final Socket socket;
  private final InputStream in;
  private final OutputStream out;

  public RS232() throws IOException {
    Integer port = Integer.getInteger("rs232.port");
    if (port == null) throw new IOException("system property rs232.port is not set");
    socket = new Socket(InetAddress.getLoopbackAddress(), port);
    // A serial line holds no bytes back.
    socket.setTcpNoDelay(true);
    in = socket.getInputStream();
    out = socket.getOutputStream();
  }

  public RS232(int baudrate) throws IOException {
    this();
  }

  /* A TCP line has no line parameters. */
  public void setParams(int params) {
  }

  public char read() throws IOException {
    int c = in.read();
    if (c < 0) throw new IOException("end of line");
    return (char) c;
  }

  public int read(byte[] buffer, int off, int len) throws IOException {
    return in.read(buffer, off, len);
  }

  public int available() throws IOException {
    return in.available();
  }

  public void write(char c) throws IOException {
    out.write(c);
  }

  public void write(byte[] buffer, int off, int len) throws IOException {
    out.write(buffer, off, len);
  }

  /* The line-error status; a TCP line has no parity or framing errors. */
  public int errorCode() {
    return 0;
  }

  public void close() {
    try { socket.close(); } catch (IOException e) {}
  }
}
