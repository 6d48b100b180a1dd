package velsato.comm;

/**
 * Receives what the primary station sends over an FT1_2 link.
 */
public interface FT1_2EventListener {

  /**
   * Called by the receiver thread for each new frame. data holds the user data, or null for a
   * frame without data; control is the control field without the frame count bit.
   */
  void onIndication(byte[] data, int control);
}
