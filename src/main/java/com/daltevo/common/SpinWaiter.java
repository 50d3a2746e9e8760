/*
 * Lets a polling loop run without sleeping for about 3 ms. The first spinWait call arms a deadline
 * and returns, and later calls return at once until the deadline passes. The next call then sleeps
 * for the given time and disarms, and reset also disarms.
 */
package com.daltevo.common;

import android.os.SystemClock;

public class SpinWaiter {
    private static final int SPIN_WAIT_TIMEOUT = 3;
    private boolean waiting;
    long spinTime;
    private long lastWaitTime;

    public void reset() {
        waiting = false;
    }

    public void spinWait(int millisToSleep) throws InterruptedException {
        if (!waiting) {
            waiting = true;
            spinTime = SystemClock.uptimeMillis() + SPIN_WAIT_TIMEOUT;
            return;
        }
        long diff = SystemClock.uptimeMillis() - spinTime;
        if (diff > 0) {
            Thread.sleep(millisToSleep);
            waiting = false;
        }
    }
}
