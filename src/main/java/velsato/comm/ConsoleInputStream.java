package velsato.comm;

import java.io.IOException;

/**
 * Console input, System.in: the read side of the RS232 port.
 */
public interface ConsoleInputStream {

  /* Reads one byte, blocking until it arrives */
  char read() throws IOException;

  /* Reads up to len bytes into buffer at off and returns how many were read */
  int read(byte[] buffer, int off, int len) throws IOException;

  /* Number of bytes that can be read without blocking */
  int available() throws IOException;
}
