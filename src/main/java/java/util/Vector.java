package java.util;

import velsato.system.Management;

/**
 * Growable Object array. Elements sit at indices 0 to elementCount-1 of elementData, and every
 * public method locks the Vector.
 */
public class Vector {

    protected Object elementData[];	 // Internal data array
    protected int elementCount = 0;	 // Number of elements in Vector
    protected int capacityIncrement = DEFAULT_INCREMENT; // Capacity increase step

    private final static int DEFAULT_SIZE = 10;
    private final static int DEFAULT_INCREMENT = 2;

    /**
     * Grows the buffer by the given step and keeps all existing slots. For example, capacity 10
     * with a step of 2 becomes 12. A step below 1 grows it by DEFAULT_INCREMENT.
     */
    private void enlargeDataArray(int capacityIncrement) {
	if (capacityIncrement < 1) capacityIncrement = DEFAULT_INCREMENT;
	Object[] newArray = new Object[elementData.length + capacityIncrement];
	Management.arraycopy(elementData, 0, newArray, 0, elementData.length);
	elementData = newArray;
    }
    
    /**
     * Construct a new Vector from an initial capacity and
     * a capacity increment value.
     *
     * @param initialCapacity The number of elements the internal buffer can
     * 			initially contain.
     * @param capacityIncrement The value by which the internal buffer increases
     * 			when needed (DEFAULT_INCREMENT if below 1).
     */
    public Vector(int initialCapacity, int capacityIncrement) 
    throws IllegalArgumentException {

	if (initialCapacity < 0) {
	    throw new IllegalArgumentException();
	} else {
	    elementData = new Object[initialCapacity];
	    this.capacityIncrement = capacityIncrement;
	}
    }
    
    /**
     * Construct a new Vector from an initial capacity
     *
     * @param initialCapacity The number of elements the internal buffer can
     * 			initially contain.
     */
    public Vector(int initialCapacity) throws IllegalArgumentException {
	if (initialCapacity < 0) {
	    throw new IllegalArgumentException();
	} else elementData = new Object[initialCapacity];
    }
    
    /**
     * Construct a new Vector with a default capacity
     */
    public Vector() {
	elementData = new Object[DEFAULT_SIZE];
    }
    
    /**
     * Add the given element into the Vector at the specified index.
     * If index equals size() the element is added to the end of the Vector.
     * The capacity of the Vector is adjusted if necessary.
     *
     * @param index The index where to add the element.
     * @param element The element to be added.
     * 
     * @exception ArrayIndexOutOfBoundsException if index < 0 or index > size().
     */
    public synchronized void add(int index, Object element) {

	if (0 <= index && index <= size()) {

	    // The buffer grows before the shift so that index elementCount exists for the last shifted
	    // element.
	    if (elementCount >= elementData.length) {
		enlargeDataArray(capacityIncrement);
	    }
        
	    /* Shift right */
	    Management.arraycopy(elementData, index,
			  elementData, index+1, elementCount-index);
	    
	    /* Insert element */
	    elementData[index] = element;
	    
	    elementCount++;
	}
	else throw new ArrayIndexOutOfBoundsException();
    }
    
    /**
     * Add the given element to the end of the Vector
     * This increases the capacity of the Vector if necessary.
     *
     * @param o The element to be added.
     * @return Always returns true.
     */
    public synchronized boolean add(Object o) {
	// The buffer grows only when every slot is in use.
	if (elementCount >= elementData.length) {
	    enlargeDataArray(capacityIncrement);
	}
	elementData[elementCount] = o;
	elementCount++;
	return true;
    }
    
    /**
     * Return the current capacity of the Vector
     *
     * @return The current capacity of the internal buffer
     */
    public synchronized int capacity() {
        return elementData.length;
    }
    
    /**
     * Remove all elements in the Vector.
     * After calling clear(), size() returns 0.
     */
    public synchronized void clear() {
	
	/* Set all Array elements to null */
	for (int c = 0; c < elementData.length; c++)
	    elementData[c] = null;

	// Every slot of the buffer is nulled, unused ones included, so no references are kept. The
	// capacity is unchanged.
	elementCount = 0;
    }
    
    /**
     * Clone the Vector (not the elements) into a new one.
     *
     * @return A new Vector containing the same elements.
     */
    public synchronized Object clone() {
	
	/* Create new vector instance */
	Vector clone = new Vector(0, capacityIncrement);
	
	/* Copy elements */
	clone.elementData = toArray();
	// toArray returns a new array, so both Vectors share element references but not the buffer.
	clone.elementCount = elementCount;
        
	return clone;
    }
    
    /**
     * Return true if the given Object is contained in the Vector.
     *
     * @param elem The Object to search for.
     * @return True if the Vector contains the element.
     */
    public synchronized boolean contains(Object elem) {

	/* Go through all elements and return true 
	 * if we find the element in the Vector */
	for (int c = 0; c < size(); c++) {
	    if ((elementData[c] == null) ? (elem == null) : elementData[c].equals(elem)) {
		return true;
	    }
	}
    
	return false;
    }

    /**
     * Compares two Vectors. Returns true if the Vectors are
     * equal i.e. they have the same elements
     *
     * @return True if the Vectors are equal.
     */
    public synchronized boolean equals(Object o) { 

	if (!(o instanceof Vector)) return false;
	// Vectors of different sizes are unequal, and their elements are never compared.
	if (((Vector)o).size() != size()) return false;

	for (int c = 0; c < size(); c++) {
	    
	    Object e1 = elementData[c];
    
	    try {
		Object e2 = ((Vector)o).get(c);
		// A null element matches only null. Any other element is compared with this Vector's
		// element's equals.
		if (( e1 == null ) ? ( e2 != null ) : !e1.equals(e2)) {
		    return false;
		}
	    } catch (ArrayIndexOutOfBoundsException e) {
		return false;
	    }
	}
    
	return true;
    }

    /**
     * Return the first Element in the Vector
     *
     * @return The first element in the Vector
     */
    public synchronized Object firstElement() {
	// An empty Vector returns null instead of throwing, so null is ambiguous when null elements
	// are stored.
	if (elementCount == 0) return null;
	return elementData[0];
    }
    
    /**
     * Get the element at the given index
     * 
     * @param index The index where to look for the element.
     * @return The element at index.
     * @exception ArrayIndexOutOfBoundsException if index < 0 or index >= size().     
     */
    public synchronized Object get(int index) {

	if (0 <= index && index < size())
	    return elementData[index];
	else 
	    throw new ArrayIndexOutOfBoundsException();
    }
    
    /**
     * Get the index of an element in the Vector
     *
     * @return The index of the object if its in the Vector or
     * -1 if it is not in the Vector. 
     */
    public synchronized int indexOf( Object elem) {

	for (int c = 0; c < size(); c++) {
	    // The argument's equals decides the match, so elem must not be null.
	    if (elem.equals(elementData[c])) return c;
	}

	return -1;
    }

    /**
     * Get the index of an element in the Vector starting the 
     * search at the given index.
     *
     * @return The index of the object or -1 if it was not found.
     * @exception ArrayIndexOutOfBoundsException if index < 0.
     */
    public synchronized int indexOf( Object elem, int index) {

	if (index < 0) throw new ArrayIndexOutOfBoundsException();
	else {
	    // A start index at or past size() returns -1 rather than throwing.
	    if (index >= size()) return -1; 
	    else {
		for (int c = index; c < elementCount; c++) {
		    if ((elementData[c] == null) ? (elem == null) : elementData[c].equals(elem)) return c;
		}
	    }
	}
        
	return -1;
    }
	
    /**
     * Return whether or not the Vector is empty
     *
     * @return True if the Vector is empty.
     */    
    public synchronized boolean isEmpty() {
	if (size() == 0) return true;
	return false;
    }
    
    /**
     * Return the last element in the Vector
     *
     * @return The last element in the Vector.
     */
    public synchronized Object lastElement() {
	if (elementCount == 0) return null;
	return elementData[size() - 1];
    }
    
    /**
     * Return the last index of the given element.
     *
     * @return The index of the element.
     */
    public synchronized int lastIndexOf(Object elem) {
	for (int c = elementCount-1; c >= 0; c--) {
	    if ((elementData[c] == null) ? (elem == null) : elementData[c].equals(elem)) return c;
	}
	return -1;
    }

    /**
     * Return the last index of the given element starting the
     * search at index.
     *
     * @return The index of the element
     * @exception ArrayIndexOutOfBoundsException if index >= size().
     */
    public synchronized int lastIndexOf(Object elem, int index) {
	
	/* Check if index is correct */
	if (index >= elementCount) throw new ArrayIndexOutOfBoundsException();
        else if (index < 0) return -1;
	else for (int c = index; c >= 0; c--) {
	    // The scan runs backward from index, so the highest match at or below index is returned.
	    if ((elementData[c] == null) ? (elem == null) : elementData[c].equals(elem)) return c;
	}

	return -1;
    }
    
    /**
     * Remove the element at the given index.
     *
     * @return The Object that was removed.
     * @exception ArrayIndexOutOfBoundsException if index < 0 or index >= size().
     */
    public synchronized Object remove( int index ) {
	
	/* Check if the index is in range */
	if (0 <= index && index < elementCount) {
	    
	    Object value = elementData[index];
	    
	    // j counts the elements after index. For example, removing index 2 of 5 moves elements 3
	    // and 4 one slot left.
	    int j = elementCount - index - 1;
            if (j > 0) {
		Management.arraycopy(elementData, index+1, elementData, index, j);
	    }
            
	    // The vacated last slot is nulled so the buffer keeps no reference to the removed element.
	    elementData[--elementCount] = null;
            
	    return value;

	} else throw new ArrayIndexOutOfBoundsException();
    }
    
    /**
     * Remove the given Object from the Vector.
     *
     * @param o The Object to be removed.
     * @return True if the object was removed or false otherwise.
     */
    public synchronized boolean remove(Object o) {
	
	try {
	    for (int c = 0; c < elementCount; c++) {
		// A null argument matches a null element, otherwise o.equals decides. Only the first match
		// is removed.
		if ((o == null) ? (elementData[c] == null) : o.equals(elementData[c])) {
		    // Calling the synchronized remove(int) here is allowed because this thread already
		    // holds the lock.
		    remove(c);
		    return true;
		}
	    }
	} catch (ArrayIndexOutOfBoundsException e) {
	}
	
	return false;
    }
    
    /**
     * Set the element at the given index to the given element.
     *
     * @param index The index of the element.
     * @param element The new element at the specified index.
     * @return The element that was replaced at the index.
     * @exception ArrayIndexOutOfBoundsException if index < 0 or index >= size()
     */
    public synchronized Object set(int index, Object element) {

	/* Check for right index */
	if (0 <= index && index < elementCount) {
	    Object value = elementData[index];
	    elementData[index] = element;
	    return value;
	} else throw new ArrayIndexOutOfBoundsException();
    }
    
    /**
     * Set the size of the Vector.
     * This can make the Vector smaller or bigger.
     * If the Vector is made bigger, the new elements are set to null
     * If made smaller, all elements with an index greater than or equal to newSize are removed.
     *
     * @param newSize The new size of the Vector.
     * @exception ArrayIndexOutOfBoundsException if newSize < 0
     */
    public synchronized void setSize(int newSize) {
	
	if (newSize < 0) throw new ArrayIndexOutOfBoundsException();
	// An unchanged size leaves the buffer alone. Any other size replaces it with an array exactly
	// newSize long, so capacity equals size afterwards.
	if (newSize == elementCount) return;

	Object[] newArray = new Object[newSize];

	for (int c = 0; c < newSize; c++) {
	    // Slots past the old buffer become null, padding a Vector that grew.
	    if (c >= elementData.length) {
		newArray[c] = null;
	    } else {
		newArray[c] = elementData[c];
	    }
	}

	elementData = newArray;

	elementCount = newSize;
    }
    
    /**
     * Return the size of the Vector
     *
     * @return The size of the Vector
     */
    public synchronized int size() {
	return elementCount;
    }

    
    /**
     * Convert the Vector into an Object array.
     * 
     * @return A new array built from the vector. 
     */
    public synchronized Object[] toArray() {
        
	// The result is as long as the count, not the capacity. For example, 3 elements in a 10-slot
	// buffer give a 3-element array.
	Object[] newArray = new Object[elementCount];
	Management.arraycopy(elementData, 0, newArray, 0, elementCount);
        
	return newArray;
    }
    
    /**
     * Make the capacity of the Vector equal to the number of contained elements.
     */
    public synchronized void trimToSize() {
	
	// A copy is made only when there is spare capacity. A full buffer is kept as it is.
	if (elementCount < elementData.length) {

	    Object[] newArray = new Object[elementCount];
	    Management.arraycopy(elementData, 0, newArray, 0, elementCount);
	    elementData = newArray;
	}
    }
}
