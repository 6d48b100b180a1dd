/*
 * Binds standard input, output and error at class load to one RS232 serial object; the setters
 * swap streams, and arraycopy delegates to Management.
 */
package java.lang;

import java.io.IOException;

import velsato.comm.ConsoleInputStream;
import velsato.comm.ConsoleOutputStream;
import velsato.comm.RS232;
import velsato.system.Management;

public final class System {
  
  public static ConsoleInputStream  in;
  public static ConsoleOutputStream out;
  public static ConsoleOutputStream err;

  static {
    // If opening RS232 throws IOException, in, out and err all stay null.
    try {
	in = new RS232();
	// Input and output share the same serial object.
	out = (ConsoleOutputStream)in;
	err = out;
	Management.setClassPersistence(true);
	
    } catch (IOException e) {
    }
  }

  public static void setIn(ConsoleInputStream newIn) {
	in = newIn;
  }
  
  public static void setOut(ConsoleOutputStream newOut) {
	out = newOut;
	Management.setClassPersistence(true);
  }
   
  public static void setErr(ConsoleOutputStream newErr) {
	err = newErr;
  }
     
  public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
	Management.arraycopy(src, srcPos, dest, destPos, length);
  }

}
