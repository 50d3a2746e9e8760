package com.solmezo.nbns;

import android.os.SystemClock;

import java.io.IOException;

public class AsyncResult<T> {
	private Object LOCK = new Object();
	private boolean isReady;

	public void setResult(T result) {
		synchronized (LOCK) {
			if (isReady) return;
			isReady = true;
			this.result = result;
			LOCK.notifyAll();
		}
	}

	private T result;

	public boolean hasException() {
		return exception != null;
	}

	public void setException(IOException exception) {
		synchronized (LOCK) {
			if (isReady) return;
			isReady = true;
			this.exception = exception;
			LOCK.notifyAll();
		}
	}

	private IOException exception;

	/// <summary>
	/// Indicates that this object has a state.
	/// </summary>
	/// <value>
	/// <c>True</c> if result or exception has a value; otherwise, <c>false</c>.
	/// </value>
	public boolean isReady() {
		synchronized (LOCK) {
			return isReady;
		}
	}

	public void waitForResult()
			throws InterruptedException {
		synchronized (LOCK) {
			if (isReady) return;
			LOCK.wait();
		}
	}

	/// <summary>
	/// Blocks until a state has been reached.
	/// </summary>
	/// <returns>The result.</returns>
	/// <exception cref="IOException">A caught exception.</exception>
	public T getResult()
			throws IOException, InterruptedException {
		while (true) {
			synchronized (LOCK) {
				if (isReady) {
					if (exception != null) throw exception;
					return result;
				}
				LOCK.wait();
			}

		}
	}

	/// <summary>
	/// Blocks until a state has been reached.
	/// </summary>
	/// <param name="timeout">Timeout milliseconds.</param>
	/// <returns>The result, or null if the timeout expired.</returns>
	/// <exception cref="IOException">A caught exception.</exception>
	public T getResult(int timeout) throws IOException, InterruptedException {
		long startTime = SystemClock.uptimeMillis();
		while (true) {
			synchronized (LOCK) {
				if (isReady) {
					if (exception != null) throw exception;
					return result;
				}
				long remaining = (startTime + timeout) - SystemClock.uptimeMillis();
				if (remaining <= 0)
					return null;
				LOCK.wait(remaining + 100);
			}
		}
	}
}
