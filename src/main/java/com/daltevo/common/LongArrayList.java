/*
 * Stores an ordered list of primitive longs without boxing, in a long[] that grows on demand; size
 * counts the used prefix of storage. Inserts and removals shift elements within that prefix, and
 * reserve grows the array by copying. clear and removal only lower size and leave old values in
 * the unused tail.
 */
package com.daltevo.common;

import java.util.Collection;

/**
 * An editable long list backed by an array.
 */
public class LongArrayList {

    private static final int DEFAULT_CAPACITY = 16;

    private long[] storage;
    /**
     * Package-visible count of used slots; every mutator reserves before raising it, so it stays
     * within storage.length.
     */
    int size;

    /**
     * Constructs a new instance of this class with a capacity of {@code DEFAULT_CAPACITY}.
     */
    public LongArrayList() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Constructs a new instance of this class with the given initial capacity.
     *
     * @param capacity
     *            the initial capacity of this list.
     */
    public LongArrayList(int capacity) {
        storage = new long[capacity];
    }

    /**
     * Appends, doubling capacity first when full; always returns true.
     */
    public boolean add(long object) {
        if (size >= storage.length) {
            increaseCapacity();
        }
        storage[size++] = object;
        return true;
    }

    /**
     * Makes sure the {@code storage} is at least twice as big as the current
     * {@code size} to allow fast add and other size-increasing operations.
     */
    private void increaseCapacity() {
        // Doubling keeps appends amortized constant time. A list built with capacity 0 would
        // double to 0, so the floor of 1 lets it grow: 0 becomes 1, then 2, then 4.
        int newCapacity = storage.length * 2;
        reserve(newCapacity < 1 ? 1 : newCapacity);
    }

    /**
     * Unboxes, so a null argument throws NullPointerException.
     */
    public boolean add(Long object) {
        return add(object.longValue());
    }

    /**
     * Inserts by rippling: each slot from index on takes the carried value and hands its old value
     * forward, and the last carried value fills the new end slot. For [1,2,3], add(1, 9) sets slot
     * 1 to 9 carrying 2, then slot 2 to 2 carrying 3, then slot 3 to 3, giving [1,9,2,3]. An index
     * at or past size leaves the loop empty, so the value is appended.
     */
    public void add(int index, long object) {
        if (size >= storage.length) {
            increaseCapacity();
        }
        for (int pos = index; pos < size; pos++) {
            long tmp = storage[pos];
            storage[pos] = object;
            object = tmp;
        }
        storage[size++] = object;
    }

    public void add(int index, Long object) {
        add(index, object.longValue());
    }

    /**
     * Only ever grows; a smaller or equal capacity leaves the array untouched, and only the first
     * size elements are copied.
     */
    public void reserve(int newCapacity) {
        if (newCapacity > storage.length) {
            long[] newArray = new long[newCapacity];
            for (int i = 0; i < size; i++) {
                newArray[i] = storage[i];
            }
            storage = newArray;
        }
    }

    /**
     * Reserves the full room up front, so a bulk add reallocates at most once.
     */
    public boolean addAll(long[] collection) {
        reserve(size + collection.length);
        for (int i = 0; i < collection.length; i++) {
            storage[size + i] = collection[i];
        }
        size += collection.length;
        return true;
    }

    public boolean addAll(Collection<? extends Long> collection) {
        reserve(size + collection.size());
        // Each element is unboxed, so a null in the collection throws partway, after earlier
        // elements were already stored and counted.
        for (long object : collection) {
            storage[size++] = object;
        }
        return true;
    }

    public boolean addAll(int index, long[] collection) {
        int growth = collection.length;
        reserve(size + growth);
        // Push the rest of the array along
        for (int i = size - 1; i >= index; i--) {
            storage[i + growth] = storage[i];
        }
        for (int i = 0; i < collection.length; i++) {
            storage[index + i] = collection[i];
        }
        size += growth;
        return true;
    }

    public boolean addAll(int index, Collection<? extends Long> collection) {
        int growth = collection.size();
        reserve(size + growth);
        // Push the rest of the array along to the end
        int pos;
        for (pos = size - 1; pos >= index; pos--) {
            storage[pos + growth] = storage[pos];
        }
        // add new entries
        for (long object : collection) {
            storage[index++] = object;
        }
        size += growth;
        return true;
    }

    public void clear() {
        size = 0;
    }

    public boolean contains(long object) {
        for (int i = 0; i < size; i++) {
            if (storage[i] == object) {
                return true;
            }
        }
        return false;
    }

    /**
     * isInstance is false for null and for any non-Long, so those are reported as absent.
     */
    public boolean contains(final Object object) {
        if (!Long.class.isInstance(object)) {
            return false;
        }
        return contains(((Long) object).longValue());
    }

    public boolean containsAll(final Collection<?> collection) {
        for (final Object e : collection) {
            if (!contains(e)) {
                return false;
            }
        }
        return true;
    }

    public long get(int index) {
        checkRange(index);
        return storage[index];
    }

    public int indexOf(long object) {
        for (int i = 0; i < size; i++) {
            if (storage[i] == object) {
                return i;
            }
        }
        return -1;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int lastIndexOf(long object) {
        for (int i = size - 1; i >= 0; i--) {
            if (storage[i] == object) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes a long, but callers pass int indexes, which widen without change.
     */
    private void checkRange(final long index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Shifts every later element left by one, so the cost grows with the number of elements after
     * index.
     */
    public long removeAt(int index) {
        checkRange(index);
        long result = storage[index];

        for (int i = index + 1; i < size; i++) {
            storage[i - 1] = storage[i];
        }
        size--;

        return result;
    }

    /**
     * Removes only the first occurrence; when nothing matches, index ends equal to size and the
     * shift loop does not run.
     */
    public boolean removeValue(long object) {
        int index;
        boolean found = false;
        for (index = 0; index < size; index++) {
            if (object == storage[index]) {
                found = true;
                break;
            }
        }
        for (int pos = index + 1; pos < size; pos++) {
            storage[pos - 1] = storage[pos];
        }
        if (found) {
            size--;
        }
        return found;
    }

    /**
     * Removes one occurrence per array entry, so a value listed twice removes two copies; returns
     * true if any removal happened.
     */
    public boolean removeAll(long[] collection) {
        boolean result = false;
        for (int i = 0; i < collection.length; i++) {
            result |= removeValue(collection[i]);
        }
        return result;
    }

    public long set(int index, long object) {
        checkRange(index);
        long result = storage[index];
        storage[index] = object;
        return result;
    }

    public int size() {
        return size;
    }

    /**
     * Growing size exposes slots that hold zero when newly reserved, or values left behind by
     * earlier removals or clear.
     */
    public void setSize(int size) {
        reserve(size);
        this.size = size;
    }

    public long[] toArray() {
        long[] result = new long[size];
        for (int i = 0; i < size; i++) {
            result[i] = storage[i];
        }
        return result;
    }
}
