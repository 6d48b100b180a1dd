package velsato.comm;

import java.io.IOException;

import velsato.lang.Deadline;
import velsato.lang.ThreadExt;

/**
 * FT1.2 link layer over RS232 at 19200 baud, with at most one instance at a time. A high-priority
 * receiver thread dispatches incoming frames, while callers send primary frames and wait for
 * replies.
 */
public
class FT1_2
extends RS232
implements Runnable
{
  /* Baudrate */
  public static final int BAUDRATE = 19200;
  /* Timeout for FT1.2 exchanges (ms) */
  public  static final int EXCHANGE_TIMEOUT = 27;
  /* Number of send attempts */
  public  static final int REPEAT_LIMIT = 3;
  /* (Bus) idle timeout (ms) */
  public  static final int LINE_IDLE_TIMEOUT = 2;

  /* FT1.2 definitions */
  private static final byte FIXED_LENGTH_START = (byte) 0x10;
  private static final byte FIXED_LENGTH_END   = (byte) 0x16;
  private static final byte VARIABLE_LENGTH_START = (byte) 0x68;
  private static final byte VARIABLE_LENGTH_END   = (byte) 0x16;
  private static final char SINGLE_CHARACTER_ACK  = (char) 0xe5;
  /**
   * Data must be shorter than this. The length byte counts control plus data, so 22 data bytes
   * give a length byte of 23.
   */
  private static final int  FRAME_MAX_LENGTH      = 23;

  private static FT1_2 instance = null;

  /**
   * EVENT_ACK and EVENT_RESPOND index the events slots. EVENT_NO means no reply is awaited.
   */
  private static final int EVENT_NO      = -1;
  private static final int EVENT_ACK     = 0;
  private static final int EVENT_RESPOND = 1;

  public FT1_2() throws IOException {
    super(BAUDRATE);

    // singleton pattern: deny a second instance
    if (instance != null) throw new IOException();
    // close clears this, which also ends the receiver loop.
    instance = this;

    setParams(1);

    // wait until the receiver thread has started
    try { synchronized (this) {
      (new Thread(this)).start();
      // The thread is started while the lock is held, so its notifyAll cannot run before this
      // wait, and the wakeup is not lost.
      this.wait();
    }} catch (InterruptedException e) {}
  }


  /* -----------------------------------------------------------------
   * Multiplexed multithreaded sending of fixed or variable frames
   * -----------------------------------------------------------------*/

  private Thread events[] = new Thread[2];

  /**
   * Sends a fixed frame: start, control twice, end. With an event, the caller registers in events
   * and sleeps. A reply clears the slot and interrupts the sleep, which gives true; a timeout
   * gives false. Without an event, it waits the idle gap and always returns false.
   */
  private boolean sendFrame(int control, int event) throws IOException {
    if (event != EVENT_NO) synchronized (events) {
      // Only one request per event kind may be outstanding. A second caller gets an IOException.
      if (events[event] != null) throw new IOException();
      events[event]  = Thread.currentThread();
      // allow other receiver threads to finish their business
      try { ThreadExt.sleep(0); } catch (InterruptedException e) {}
      // A failed write frees the slot, so the next request can register.
      try { super.write(new byte[] {FIXED_LENGTH_START, (byte) control, (byte) control, FIXED_LENGTH_END}, 0, 4); }
      catch (IOException e) {events[event] = null; throw e;}
      try { ThreadExt.sleep(EXCHANGE_TIMEOUT); } catch (InterruptedException e) {}
      // A slot that is still set means no reply arrived. Clearing it lets the next request
      // register.
      if (events[event] != null) {events[event] = null; return false;}
      return true;
    }
    // allow other receiver threads to finish their business
    try { ThreadExt.sleep(0); } catch (InterruptedException e) {}
    super.write(new byte[] {FIXED_LENGTH_START, (byte) control, (byte) control, FIXED_LENGTH_END}, 0, 4);
    try { ThreadExt.sleep(LINE_IDLE_TIMEOUT); } catch (InterruptedException e) {}
    return false;
  }

  private boolean sendFrame(int control, byte[] data, int event) throws IOException {
    if (data == null || data.length == 0) return sendFrame(control, event);
    else if (data.length >= FRAME_MAX_LENGTH) throw new IOException();
    else {
      int cs = control, len = data.length;
      // The checksum is the sum of control and data, sent as its low byte. For example, control
      // 0x53 with data 0x01 0x02 gives 0x56.
      for (int i=0; i<len; i++) cs += data[i];

      if (event != EVENT_NO) synchronized (events) {
        if (events[event] != null) throw new IOException();
        events[event]  = Thread.currentThread();
        // Holding this lock keeps the three writes of one frame from interleaving with another
        // variable frame.
        synchronized (this) {
          // allow other receiver threads to finish their business
          try { ThreadExt.sleep(0); } catch (InterruptedException e) {}
          // Header: start, length twice, start again, control. The length counts control plus
          // data.
          try {
            super.write(new byte[] {VARIABLE_LENGTH_START, (byte) (len+1), (byte) (len+1), VARIABLE_LENGTH_START, (byte) control}, 0, 5);
            super.write(data, 0, len);
            super.write(new byte[] {(byte) cs, VARIABLE_LENGTH_END}, 0, 2);
          } catch (IOException e) {events[event] = null; throw e;}
        }
        try { ThreadExt.sleep(EXCHANGE_TIMEOUT); } catch (InterruptedException e) {}
        if (events[event] != null) {events[event] = null; return false;}
        return true;
      } 
      synchronized (this) {
        // allow other receiver threads to finish their business
        try { ThreadExt.sleep(0); } catch (InterruptedException e) {}
        super.write(new byte[] {VARIABLE_LENGTH_START, (byte) (len+1), (byte) (len+1), VARIABLE_LENGTH_START, (byte) control}, 0, 5);
        super.write(data, 0, len);
        super.write(new byte[] {(byte) cs, VARIABLE_LENGTH_END}, 0, 2);
      }
      try { ThreadExt.sleep(LINE_IDLE_TIMEOUT); } catch (InterruptedException e) {}
      return false;
    }
  }


  /* -----------------------------------------------------------------
   * Sending of Primary frames
   * -----------------------------------------------------------------*/

  private byte[] receivedData = null;
  private int    fcb          = 0;

  // Control field definitions
  private static final int CF_SNDDIR      = 0x00;
  private static final int CF_RCVDIR      = 0x80;
  /**
   * With these direction values, this is false.
   */
  public  static final boolean isBCU           = (CF_SNDDIR == CF_RCVDIR);

  private static final int CF_PRM         = 0x40;
  private static final int CF_FCB         = 0x20;
  private static final int CF_FCV         = 0x10;

  private static final int CF_PRM_SEND_RESET    = 0x00;
  public  static final int CF_PRM_SEND_UDAT     = 0x03;
  public  static final int CF_PRM_REQ_STATUS    = 0x09;
  public  static final int CF_PRM_REQ_CLASS1    = 0x0a;
  private static final int CF_PRM_REQ_CLASS2    = 0x0b;

  private static final int CF_SEC_CONFIRM_ACK   = 0x00;
  private static final int CF_SEC_CONFIRM_NAK   = 0x01;
  private static final int CF_SEC_RESPOND_UDAT  = 0x08;
  private static final int CF_SEC_RESPOND_NAK   = 0x09;
  private static final int CF_SEC_RESPOND_STATUS = 0x0b;

  /* Toggles the frame count bit for a new request and returns it, under the link's lock. */
  private synchronized int nextFcb() {return fcb ^= CF_FCB;}

  public boolean sendRESET() {
    // The frame count bit toggles once per new request and stays the same across retries, also
    // when another thread sends meanwhile, so the peer can tell a repeat from a new frame.
    int f = nextFcb();
    for (int tries=0; tries<REPEAT_LIMIT; tries++)
      try {
        if (sendFrame(CF_PRM|f|CF_PRM_SEND_RESET, EVENT_ACK)) {
          return true;
        }
      } catch (IOException e) {}
    return false;
  }

  public boolean sendUDAT(byte[] udata) {
    int f = nextFcb();
    for (int tries=0; tries<REPEAT_LIMIT; tries++)
      try {
        if (sendFrame(CF_PRM|f|CF_FCV|CF_PRM_SEND_UDAT, udata, EVENT_ACK)) {
          return true;
        }
      } catch (IOException e) {}
    return false;
  }

  public boolean reqSTATUS() {
    int f = nextFcb();
    for (int tries=0; tries<REPEAT_LIMIT; tries++)
      try {
        if (sendFrame(CF_PRM|f|CF_PRM_REQ_STATUS, EVENT_RESPOND)) {
          // A status reply clears receivedData, so a data reply that wakes this caller gives
          // false.
          if (receivedData == null) return true;
          else return false;
        }
      } catch (IOException e) {}
    return false;
  }

  public byte[] reqCLASS1() {
    int f = nextFcb();
    for (int tries=0; tries<REPEAT_LIMIT; tries++)
      try {
        if (sendFrame(CF_PRM|f|CF_PRM_REQ_CLASS1, EVENT_RESPOND)) {
          // A status reply that wakes this caller returns null here.
          return receivedData;
        }
      } catch (IOException e) {}
    return null;
  }


  /* -----------------------------------------------------------------
   * Receiving of frames
   * -----------------------------------------------------------------*/

  // reads that give up with an IOException once the line stays idle
  // for LINE_IDLE_TIMEOUT ms

  private char readOut() throws IOException {
    // Polls once per ms and fails after LINE_IDLE_TIMEOUT ms, 2 here, without a byte.
    for (int delay = LINE_IDLE_TIMEOUT; delay > 0; delay--) {
      if (super.available() > 0) return super.read();
      try { ThreadExt.sleep(1); } catch (InterruptedException e) {}
    }
    throw new IOException();
  }

  private int readOut(byte[] buffer, int startindex, int stopindex) throws IOException {
    int len = stopindex-startindex, lastavail = 0;
    for (int delay = LINE_IDLE_TIMEOUT; delay > 0; delay--) {
      int a = super.available();
      // Each newly arrived byte restarts the idle count. Only a gap of LINE_IDLE_TIMEOUT ms with
      // no new byte fails.
      if (a > lastavail) {delay = LINE_IDLE_TIMEOUT; lastavail = a;}
      if (a >= len) return super.read(buffer, startindex, len);
      try { ThreadExt.sleep(1); } catch (InterruptedException e) {}
    }
    throw new IOException();
  }

  /* -----------------------------------------------------------------
   * Callback object to provide communication API
   * -----------------------------------------------------------------*/

  private FT1_2EventListener el = null;

  public void setListener(FT1_2EventListener el) {this.el = el;}

  private byte[] lastSent  = null;
  private byte[] lastRecvd = null;
  /**
   * -1 means no response has been recorded for the current indication, and -2 means one was sent
   * during it. Otherwise this holds the frame count bit of the last answered request.
   */
  private int    rFcb      = -1;

  /* -----------------------------------------------------------------
   * Serial receiver routine according to FT1.2: 
   * -----------------------------------------------------------------*/

  public void run() {
    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    byte[] fixedbuf = new byte[3];
    Deadline d = new Deadline(EXCHANGE_TIMEOUT);
    // Releases the constructor waiting for this thread to start.
    synchronized (this) {this.notifyAll();}
    // Each frame is handled inside its own try, so a malformed frame calls errorCode and the loop
    // goes on with the next byte.
    while (instance == this) try {
      char type = super.read();
      synchronized (d) { switch (type) {
      case FIXED_LENGTH_START: // fixed length frame
        readOut(fixedbuf, 0, 3);
        if (fixedbuf[2] != FIXED_LENGTH_END ||
           (fixedbuf[0] != fixedbuf[1]))
          throw new IOException();
        else {
          // The frame count bit is kept aside for repeat detection and masked off before dispatch.
          int thisFcb = fixedbuf[0] & CF_FCB;
          switch (fixedbuf[0] & 0xff & ~CF_FCB) {
          case CF_RCVDIR|CF_SEC_CONFIRM_ACK:
            {Thread awake = events[EVENT_ACK]; events[EVENT_ACK] = null;
            if (awake != null) awake.interrupt();}
            break;
          case CF_RCVDIR|CF_SEC_RESPOND_STATUS:
            {Thread awake = events[EVENT_RESPOND]; receivedData = null; events[EVENT_RESPOND] = null;
            if (awake != null) awake.interrupt();} 
            break;
          case CF_RCVDIR|CF_PRM|CF_PRM_REQ_STATUS: // status request from a primary station
            if (el != null) {
              // A frame count bit equal to the last answered one marks a repeat, which is answered
              // again without a new indication.
              if (rFcb == thisFcb) sendFrame(CF_SEC_RESPOND_STATUS, EVENT_NO);
              else {
                rFcb = -1; lastSent = null;
                el.onIndication(null, CF_PRM_REQ_STATUS);
                // The bit is recorded only if the listener responded during onIndication, so an
                // unanswered request is indicated again when repeated.
                if (rFcb == -2) rFcb = thisFcb; // record response activity
              }
            }
            break;
          case CF_RCVDIR|CF_PRM|CF_PRM_REQ_CLASS1: // class 1 data request from a primary station
            if (el != null) {
              if (rFcb == thisFcb) { // repeated request: send last response again
                if (lastSent == null) sendFrame(CF_SEC_RESPOND_NAK, EVENT_NO);
                else sendFrame(CF_SEC_RESPOND_UDAT, lastSent, EVENT_NO);
              }
              else {
                rFcb = -1; lastSent = null;
                el.onIndication(null, CF_PRM_REQ_CLASS1);
                if (rFcb == -2) rFcb = thisFcb; // record response activity
              }
            }
            break;
          default:
            if (el != null) el.onIndication(null, fixedbuf[0] & 0xff & ~CF_FCB);
          }
        }
        break;
      case VARIABLE_LENGTH_START: // variable length frame
        readOut(fixedbuf, 0, 3);
        if (fixedbuf[2] != VARIABLE_LENGTH_START ||
           (fixedbuf[0] != fixedbuf[1]))
          throw new IOException();
        else {
          // The length byte includes the control field. For example, 0x04 means control plus 3
          // data bytes.
          int len = (fixedbuf[0] & 0xff) - 1;
          if (len < 1 || len >= FRAME_MAX_LENGTH)
            throw new IOException();
          else {
            byte[] buf = new byte[len];
            int cf = readOut();
            int thisFcb = cf & CF_FCB;
            readOut(buf, 0, len);
            // The control and each data byte are subtracted from the received sum, and the low
            // byte must then be zero.
            int cs = readOut() - cf;
            if (readOut() != VARIABLE_LENGTH_END)
              throw new IOException();
            for (int i=0; i<len; i++) cs -= buf[i];
            if ((cs & 0xff) != 0) throw new IOException(); // bad checksum
            switch (cf & 0xff & ~CF_FCB) {
            case CF_RCVDIR|CF_SEC_RESPOND_UDAT: // always a reply to an issued request!
              {Thread awake = events[EVENT_RESPOND]; receivedData = buf; events[EVENT_RESPOND] = null;
              if (awake != null) awake.interrupt();} 
              break;
            case CF_RCVDIR|CF_PRM|CF_FCV|CF_PRM_SEND_UDAT: // received an udat frame from a primary station
              if (el != null) {
                // a repeated frame is only acknowledged again
                if (lastRecvd != null && rFcb == thisFcb &&
                  lastRecvd.length == buf.length) {
                  for (int i = 0; i < buf.length; i++) {
                    if (buf[i] != lastRecvd[i]) break;
                    // Identical data with the same frame count bit is a repeat. It is acknowledged
                    // again and not passed to the listener, and the bit stays recorded for a
                    // further repeat.
                    if (i+1 == buf.length) {sendACK(buf); rFcb = thisFcb; buf = null; break;}
                  }
                }
                if (buf != null) {
                  rFcb = -1; lastRecvd = buf;
                  el.onIndication(buf, CF_PRM_SEND_UDAT);
                  if (rFcb == -2) rFcb = thisFcb; // record response activity
                }
              }
              break;
            default: // received info different from above from a primary station
              if (el != null) el.onIndication(null, cf & 0xff & ~CF_FCB);
            }
            buf = null;
          }
        }
        break;
      case SINGLE_CHARACTER_ACK:
        {Thread awake = events[EVENT_ACK]; events[EVENT_ACK] = null;
        if (awake != null) awake.interrupt();} 
        break;
      default: // ignore it and clear
        // Unknown start byte: bytes are drained until the line stays idle, so the next frame
        // starts cleanly.
        try { while (true) { readOut(); }} catch (IOException e) {}
        if (el != null) el.onIndication(null, CF_SEC_CONFIRM_ACK);
      }}
    } catch (IOException e) {errorCode();}
  }

  /* -----------------------------------------------------------------
   * API routines for users
   * -----------------------------------------------------------------*/

  public void sendResponse(byte[] udat) throws IOException {
    // Kept so a repeated class 1 request is answered with the same data, or NAK when null.
    lastSent = udat;
    if (udat == null) sendFrame(CF_SEC_RESPOND_NAK, EVENT_NO);
    else sendFrame(CF_SEC_RESPOND_UDAT, udat, EVENT_NO);
    rFcb = -2; // record response activity
  }

  public void sendACK(byte[] udat) {
    if (udat != null) {
      // A single-character acknowledge, without a frame.
      try { super.write(SINGLE_CHARACTER_ACK); } catch (IOException e) {}
      rFcb = -2; // record response activity
      lastRecvd = udat; // remember the frame to detect repetitions
    }
    else lastRecvd = null;
  }
    
  public void close() {
    // no way to stop the serial receiver thread except by deleting reference
    super.close(); el = null; instance = null;
  }
}
