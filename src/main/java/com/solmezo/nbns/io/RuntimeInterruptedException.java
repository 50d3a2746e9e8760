/*
 * Wraps an InterruptedException as an unchecked exception, keeping it as the cause.
 */
package com.solmezo.nbns.io;

public class RuntimeInterruptedException extends RuntimeException {
    public RuntimeInterruptedException(InterruptedException e)
    {
        super(e);
    }
}
