/*
 * Checks the project's Vector, which DeviceRunner puts in place of java.util.Vector: growth,
 * search, removal, copying, resizing and bounds errors. of builds a Vector with new Vector() and
 * adds the elements one by one.
 */
package velsato.vm;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(DeviceRunner.class)
public class VectorTest {

  private static Vector of(Object... elements) {
    Vector v = new Vector();
    for (Object e : elements) v.add(e);
    return v;
  }

  @Test
  public void appendAndInsertGrowByTheIncrement() {
    // Capacity 2, increment 3: the third add grows the capacity to 5. The two inserts bring the
    // size to 5, which still fits, and the sixth element grows the capacity to 8.
    Vector v = new Vector(2, 3);
    v.add("b");
    v.add("d");
    v.add("e");
    assertEquals(5, v.capacity());
    v.add(0, "a");
    v.add(2, "c");
    assertEquals(5, v.capacity());
    v.add(5, "f");
    assertEquals(8, v.capacity());
    assertArrayEquals(new Object[] {"a", "b", "c", "d", "e", "f"}, v.toArray());

    assertEquals("c", v.set(2, "C"));
    assertEquals("C", v.get(2));
    assertEquals("a", v.firstElement());
    assertEquals("f", v.lastElement());
    // An empty Vector gives null here, where java.util.Vector throws NoSuchElementException.
    assertNull(new Vector().firstElement());
    assertNull(new Vector().lastElement());
  }

  @Test
  public void searchesWithAndWithoutStart() {
    Vector v = of("a", "b", "a", "c");
    assertTrue(v.contains("c"));
    assertFalse(v.contains("x"));
    assertEquals(0, v.indexOf("a"));
    assertEquals(2, v.indexOf("a", 1));
    // A start equal to the size finds nothing without an error, while lastIndexOf with a start
    // equal to the size throws, as badIndexesAndCapacity expects.
    assertEquals(-1, v.indexOf("a", 4));
    assertEquals(-1, v.indexOf("x"));
    assertEquals(2, v.lastIndexOf("a"));
    assertEquals(0, v.lastIndexOf("a", 1));
    // The backward search starts at index 2 and never reaches the c at 3.
    assertEquals(-1, v.lastIndexOf("c", 2));

    Vector withNull = of("a", null);
    assertFalse(withNull.contains("x"));
    assertTrue(withNull.contains(null));
    assertEquals(1, withNull.indexOf(null, 0));
    assertEquals(-1, withNull.lastIndexOf("x"));
    assertEquals(0, withNull.lastIndexOf("a", 1));
  }

  @Test
  public void removesByIndexAndObject() {
    // remove(2) leaves a, null, a; remove(null) takes the null, remove("a") takes the first a, and
    // no b is left to remove.
    Vector v = of("a", null, "b", "a");
    assertEquals("b", v.remove(2));
    assertTrue(v.remove(null));
    assertTrue(v.remove("a"));
    assertFalse(v.remove("b"));
    assertArrayEquals(new Object[] {"a"}, v.toArray());
    v.clear();
    assertTrue(v.isEmpty());
    // clear empties the Vector but leaves the capacity as it was: 10 for new Vector() holding four
    // elements.
    assertEquals(10, v.capacity());
  }

  @Test
  public void cloneIsIndependentAndEqual() {
    Vector v = of("a", null);
    Vector clone = (Vector) v.clone();
    assertEquals(v, clone);
    clone.add("b");
    clone.set(0, "x");
    assertNotEquals(v, clone);
    assertArrayEquals(new Object[] {"a", null}, v.toArray());
    assertNotEquals(of("a", "b"), of("a", "c"));
    // equals compares element by element, and a null against "a" counts as a difference.
    assertNotEquals(of((Object) null), of("a"));
  }

  @Test
  public void setSizeAndTrimToSize() {
    Vector v = of("a", "b", "c");
    v.setSize(5);
    assertArrayEquals(new Object[] {"a", "b", "c", null, null}, v.toArray());
    v.setSize(2);
    assertArrayEquals(new Object[] {"a", "b"}, v.toArray());
    v.add("c");
    // trimToSize cuts the capacity to the size, 3.
    v.trimToSize();
    assertEquals(3, v.capacity());
    assertArrayEquals(new Object[] {"a", "b", "c"}, v.toArray());
  }

  @Test
  public void badIndexesAndCapacity() {
    Vector v = of("a");
    // add allows an index equal to the size, but 2 is past it. Every call must throw
    // ArrayIndexOutOfBoundsException; any other exception escapes the catch and fails the test.
    Runnable[] bad = {
      () -> v.get(1), () -> v.get(-1), () -> v.set(1, "x"), () -> v.add(2, "x"),
      () -> v.remove(1), () -> v.indexOf("a", -1), () -> v.lastIndexOf("a", 1), () -> v.setSize(-1)
    };
    for (Runnable call : bad)
      try {
        call.run();
        fail("no ArrayIndexOutOfBoundsException");
      } catch (ArrayIndexOutOfBoundsException expected) {
      }
    try {
      new Vector(-1);
      fail("no IllegalArgumentException");
    } catch (IllegalArgumentException expected) {
    }
  }
}
