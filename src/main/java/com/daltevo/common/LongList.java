/*
 * Keeps a growable list of primitive longs with value equality: two lists are equal when they hold
 * the same values in the same order. hashCode covers the same used prefix. Capacity grows by half
 * again when full, and removal shifts later elements left.
 */
package com.daltevo.common;

import java.util.Arrays;

public class LongList {

    private static final long HASH_PRIME = 7823;

    private long[] values;
    private int size;

    public LongList() {
        this(12);
    }

    public LongList(int initialCapacity) {
        values = new long[initialCapacity];
    }

    /**
     * Capacity is at least 12 even for a short or empty array, so the first adds do not
     * reallocate.
     */
    public LongList(long[] initialValues) {
        this(Math.max(initialValues.length, 12));
        size = initialValues.length;
        for (int i = 0; i < initialValues.length; i++)
            values[i] = initialValues[i];
    }

    public long get(int which) {
        return values[which];
    }

    public void add(long value) {
        if (values.length == size) {
            // Grows by half, so 12 becomes 18. The +1 floor handles capacities 0 and 1, where 3/2
            // growth alone would not lengthen the array (1*3/2 = 1).
            values = Arrays.copyOf(values, Math.max(values.length + 1, values.length * 3/2));
        }
        values[size++] = value;
    }

    public boolean contains(long value) {
        for (int i = 0; i < size; i++) {
            if (values[i] == value)
                return true;
        }
        return false;
    }

    public int size() {
        return size;
    }

    public void clear() {
        size = 0;
    }

    /**
     * Sorts only the used prefix, so stale values past size stay out of the order.
     */
    public void sort() {
        Arrays.sort(values, 0, size);
    }

    @Override
    public int hashCode() {
        // Multiplies by a prime and adds each value in turn, then folds the upper 32 bits into the
        // lower so both halves affect the int result.
        long hash = 58872947L;
        for (int i = 0; i < size; i++) {
            hash = hash * HASH_PRIME + values[i];
        }
        return (int) (hash + (hash >> 32));
    }

    @Override
    public boolean equals(Object other) {
        // Compares only the first size values, the same range hashCode uses, so equal lists hash
        // alike.
        if (other instanceof LongList) {
            LongList that = (LongList) other;
            if (this.size() == that.size()) {
                for (int i = 0; i < size; i++) {
                    if (this.get(i) != that.get(i)) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Removes only the first match.
     */
    public boolean removeLong(long value) {
        for (int i = 0; i < size; i++) {
            if (values[i] == value) {
                removeAt(i);
                return true;
            }
        }
        return false;
    }

    private void removeAt(int which) {
        for (int i = which + 1; i < size; i++) {
            values[i - 1] = values[i];
        }
        --size;
    }

    public long[] toArray() {
        long[] result = new long[size];
        for (int i = 0; i < size; i++) {
            result[i] = values[i];
        }
        return result;
    }
}
