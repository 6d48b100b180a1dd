/*
 * Stand-in for the device VM's natives. It must not call java.lang.System: in this build that is
 * the project's own class, which calls back here.
 */
package velsato.system;

import java.lang.reflect.Array;

public final class Management {

  /* Nothing to persist on this JVM. */
  public static void setClassPersistence(boolean persistent) {
  }

  /* Copies length elements; overlapping ranges within one array are copied as if through a temporary. */
  public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
    if (src == dest && srcPos < destPos)
      for (int i = length - 1; i >= 0; i--) Array.set(dest, destPos + i, Array.get(src, srcPos + i));
    else
      for (int i = 0; i < length; i++) Array.set(dest, destPos + i, Array.get(src, srcPos + i));
  }
}
