/*
 * Cancels work in progress by closing the Closeable objects it uses, such as streams. Workers
 * register objects with addCancellableObject and remove them when they finish. cancel sets the
 * flag and closes everything registered, and any object added after that is closed at once. One
 * lock on the list orders adds against cancel, so no object can be added after the sweep without
 * being closed.
 */
package com.daltevo.twoplayerservice.copyservice;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CancellationManager {
    private final List<Closeable> cancellableObjects = new ArrayList<>();
    private volatile boolean cancelled;

    /**
     * An IOException from close is ignored here and in cancel.
     */
    public void addCancellableObject(Closeable closeable) {
        synchronized (cancellableObjects) {
            if (cancelled) {
                try {
                    closeable.close();
                }
                catch (IOException e) {
                }
            }
            else {
                cancellableObjects.add(closeable);
            }
        }
    }

    public void removeCancellableObject(Closeable closeable) {
        synchronized (cancellableObjects) {
            cancellableObjects.remove(closeable);
        }
    }

    /**
     * Only the first call closes and clears the list; later calls return at once.
     */
    public void cancel() {
        synchronized (cancellableObjects) {
            if (cancelled)
                return;
            cancelled = true;

            for (Closeable closeable: cancellableObjects) {
                try {
                    closeable.close();
                } catch (IOException e) {
                }
            }
            cancellableObjects.clear();
        }
    }

    /**
     * Read without the lock; because the field is volatile, a cancel on another thread is visible
     * here.
     */
    public boolean isCancelled() {
        return cancelled;
    }
}
