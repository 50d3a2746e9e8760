package com.daltevo.common;

/**
 * Simple mutable holder for passing a value by reference.
 */
public class Ref<T> {
    /**
     * The callee stores its result here, and the caller reads it after the call returns.
     */
    public T value;

    public Ref(T value) {
        this.value = value;
    }
}
