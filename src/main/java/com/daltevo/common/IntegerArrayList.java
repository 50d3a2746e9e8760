/*
 * A growable list of primitive ints backed by a single array. size counts the used prefix of
 * storage, and slots past it are spare capacity. add doubles the capacity when the array is full,
 * while reserve grows it to an exact amount. Inserts and removals shift elements so the used
 * prefix stays contiguous. The Integer overloads unbox and call the int versions, and indexed
 * access is checked against size rather than capacity.
 */
package com.daltevo.common;

import java.util.Collection;

public class IntegerArrayList {
    /**
     * Number of valid elements; only storage[0..size) holds list contents.
     */
    int size;

    private static final int DEFAULT_CAPACITY = 16;

    private int[] storage;

    public IntegerArrayList() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * A capacity of 0 is allowed, because increaseCapacity then grows to 1. A negative capacity
     * throws NegativeArraySizeException.
     */
    public IntegerArrayList(int capacity) {

        storage = new int[capacity];
    }

    public boolean add(int object) {
        if (size >= storage.length)
            increaseCapacity();

        storage[size++] = object;
        return true;
    }

    private void increaseCapacity() {
        int capacity = storage.length * 2;
        // Doubling 0 gives 0, so this floor lets an empty array grow as 0, 1, 2, 4 and so on.
        if (capacity < 1)
            capacity = 1;
        reserve(capacity);
    }

    public boolean add(Integer object) {
        // A null Integer throws NullPointerException when it is unboxed.
        return add(object.intValue());
    }

    public void add(int location, int object) {
        if (size >= storage.length) {
            increaseCapacity();
        }

        // Inserts by carrying values rightwards. For [1,2,3], add(1,9) puts 9 in slot 1 and
        // carries 2, puts 2 in slot 2 and carries 3, then stores 3 at the old end, giving
        // [1,9,2,3].
        int carry = object;
        for (int i = location; i < size; i++) {
            int current = storage[i];
            storage[i] = carry;
            carry = current;
        }

        storage[size++] = carry;
    }

    public void add(int location, Integer object) {
        add(location, object.intValue());
    }

    public void reserve(int capacity) {
        // Never shrinks the array; a request at or below the current length does nothing.
        if (capacity > storage.length) {
            int newstorage[] = new int[capacity];
            for (int i = 0; i < size; i++)
                newstorage[i] = storage[i];
            storage = newstorage;
        }
    }

    public boolean addAll(int[] objects) {
        // Grows to exactly the size needed rather than doubling.
        reserve(size + objects.length);

        for (int i = 0; i < objects.length; i++) {
            storage[size + i] = objects[i];
        }
        size += objects.length;
        return true;
    }

    public boolean addAll(Collection<? extends Integer> collection) {
        reserve(size + collection.size());

        for (Integer i : collection) {
            // Each element is unboxed, so a null element throws NullPointerException. The reserve
            // above guarantees there is room.
            storage[size++] = i;
        }
        return true;
    }

    public boolean addAll(int location, int[] objects) {

        int deltaSize = objects.length;
        reserve(size + deltaSize);

        // Shift the elements after the insertion point to make room
        for (int i = size + deltaSize - 1; i >= location + deltaSize; i--) {
            storage[i] = storage[i - deltaSize];
        }

        // The shift runs from the top down so each value is read before it is overwritten. For
        // [1,2,3], addAll(1,{8,9}) shifts to [1,2,3,2,3] and then fills in [1,8,9,2,3].
        for (int i = 0; i < deltaSize; i++) {
            storage[location + i] = objects[i];
        }
        size += deltaSize;
        return true;
    }

    public boolean addAll(int location, Collection<? extends Integer> collection) {

        int deltaSize = collection.size();
        reserve(size + deltaSize);

        // Shift the elements after the insertion point to make room
        for (int i = size + deltaSize - 1; i >= location + deltaSize; i--) {
            storage[i] = storage[i - deltaSize];
        }

        for (Integer i : collection) {
            // location serves as the write cursor, so elements land in the collection's iteration
            // order.
            storage[location++] = i;
        }
        size += deltaSize;
        return true;
    }

    public void clear() {
        // Keeps both the capacity and the old values; only the count resets.
        size = 0;
    }

    public boolean contains(int object) {
            for (int i = 0; i < size; i++)
                if (storage[i] == object)
                    return true;

        return false;
    }

    public boolean contains(Object object) {
        // Anything that is not an Integer, including null, is reported as absent.
        if (!Integer.class.isInstance(object))
            return false;

        return contains(((Integer)object).intValue());
    }

    public boolean containsAll(Collection<?> collection) {
        for (Object o : collection) {
            if (!contains(o)) {
                return false;
            }
        }
        return true;
    }

    public int get(int location) {
        // Slots in spare capacity are out of range even though the array has them.
        checkRange(location);
        return storage[location];
    }

    public int indexOf(int obj) {
        for (int i = 0; i < size; i++)
            if (storage[i] == obj)
                return i;

        return -1;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int lastIndexOf(int obj) {
        // Scans from the end, so the highest matching index wins.
        for (int i = size - 1; i >= 0; i--)
            if (storage[i] == obj)
                return i;

        return -1;
    }

    private void checkRange(int location) {
        if (location < 0 || location >= size)
            throw new IndexOutOfBoundsException();
    }

    public int removeAt(int location) {
        checkRange(location);

        int result = storage[location];

        // Shifts the tail one slot left. A stale copy of the old last element stays just past the
        // new size.
        for (int i = location + 1; i < size; i++)
            storage[i - 1] = storage[i];

        size--;
        return result;
    }


    public boolean removeValue(int o) {
        int i;
        boolean found = false;

        for (i = 0; i < size; i++)
            if (o == storage[i]) {
                found = true;
                break;
            }

        // Removes only the first match: [5,7,5] with removeValue(5) becomes [7,5]. When nothing
        // matches, i already equals size, so this loop does nothing.
        for ( ; i + 1 < size; i++)
            storage[i] = storage[i + 1];

        if (found)
            size--;

        return found;

    }


    public boolean removeAll(int[] collection) {
        boolean result = false;
        for (int i = 0; i < collection.length; i++) {
            // Removes one occurrence per array entry, so {5,5} removes two fives. Returns true if
            // any removal happened.
            result |= removeValue(collection[i]);
        }
        return result;
    }

    public int set(int location, int object) {
        checkRange(location);

        int result = storage[location];
        storage[location] = object;

        return result;
    }

    public int size() {
        return size;
    }

    public void setSize(int size) {
        // Growing past the capacity fills the new slots with zeros. Growing within the capacity
        // exposes whatever values those slots held before, and shrinking keeps the capacity.
        reserve(size);
        this.size = size;
    }

    public int[] toArray() {
        // Copies only the used prefix, so the result's length equals size.
        int result[] = new int[size];
        for (int i = 0; i < size; i++)
            result[i] = storage[i];
        return result;
    }
}
