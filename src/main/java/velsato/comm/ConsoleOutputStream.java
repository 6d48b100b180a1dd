package velsato.comm;

import java.io.IOException;

/**
 * Console output, System.out and System.err: the write side of the RS232 port.
 */
public interface ConsoleOutputStream {

  /* Writes the low byte of c */
  void write(char c) throws IOException;

  /* Writes len bytes of buffer from off */
  void write(byte[] buffer, int off, int len) throws IOException;
}
