/*
 * Accepts incoming sockets, caps how many are open at once, and answers overflow sockets with a
 * prebuilt 503 response before closing them. Accepted sockets go into a queue. Worker threads wait
 * on syncLock, take sockets from the queue, wrap each in an HttpConnection, register it in
 * activeConnections and pass both to the ConnectionHandler. A watcher thread starts with the first
 * accepted socket; while connections exist it wakes every KEEP_ALIVE_TIMEOUT_MS and calls
 * closeIfStale on each. After shutdown, all threads stop and any later socket is closed at once.
 */
package com.daltevo.httpserver;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

/*
 * Manages a pool of threads which service queued HTTP connections.
 * 
 * Incoming sockets are queued; idle service threads take them from the queue
 * and hand them to the connection handler.  A keep-alive watcher thread
 * periodically closes stale connections.
 */
public class HttpConnectionManager {
	
	/**
	 * Interval, in milliseconds, between staleness sweeps while at least one connection is active.
	 */
	public static final long KEEP_ALIVE_TIMEOUT_MS = 5000;
	
	/**
	 * While the pool holds at least this many threads, a thread that has been idle too long
	 * removes itself; the constructor lowers it to threadPoolSize when that is smaller than 3.
	 */
	private int idlePoolSize = 3;
	
	private static final String TAG = "HttpConnectionManager";
	
	private ArrayList<ServiceThread> threadPool = new ArrayList<ServiceThread>(); 
	private ArrayList<HttpConnection> activeConnections = new ArrayList<HttpConnection>();
	/**
	 * Suffix for thread names, giving "name #0", "name #1" and so on; it is never reset.
	 */
	private int threadInstance;
	private boolean cancelled;
	private final Object syncLock = new Object();
	private ArrayList<Socket> queuedConnections = new ArrayList<Socket>();
	/**
	 * Number of workers currently waiting for work; queueConnection grows the pool only when this
	 * is zero.
	 */
	private int idleCount;
	private final ConnectionHandler connectionHandler;
	private final String threadPoolName;
	private final int maximumOpenSockets;
	/**
	 * Counts sockets that are queued or held by a worker; it rises when a socket is queued and
	 * falls after a worker closes one or shutdown discards the queue.
	 */
	private int openSockets;
	private final int threadPoolSize;
	private final int maximumConnectionsPerHost;
	private KeepAliveWatcherThread keepAliveWatcherThread;
	/**
	 * Built once when the class loads and shared by every instance; it is null if building failed.
	 */
	private static byte[] s503Message = make503Message();


	public HttpConnectionManager(ConnectionHandler connectionHandler, String threadPoolName) {
		// Defaults: 100 open sockets, 20 threads, 4 connections per host.
		this(connectionHandler,threadPoolName,100,20,4);
	}

	public HttpConnectionManager(ConnectionHandler connectionHandler, String threadPoolName, int maximumOpenSockets,
			int threadPoolSize, int maximumConnectionsPerHost) {
		this.connectionHandler = connectionHandler;
		this.threadPoolName = threadPoolName;
		this.maximumOpenSockets=maximumOpenSockets;
		this.threadPoolSize=threadPoolSize;
		this.maximumConnectionsPerHost=maximumConnectionsPerHost;
		this.idlePoolSize = Math.min(3, threadPoolSize);

	}
	/*
	 * Shut down the connection manager.
	 * 
	 */
	public void shutdown() {
		// cancel() takes syncLock again, which works because Java monitors are reentrant.
		synchronized(syncLock) {
			cancelled=true;
			if (keepAliveWatcherThread != null) {
				keepAliveWatcherThread.cancel();
				keepAliveWatcherThread=null;
			}
			ArrayList<ServiceThread> a = new ArrayList<ServiceThread>(threadPool);
			for (ServiceThread serviceThread : a) {
				serviceThread.cancel();
			}
			threadPool.clear();
			ArrayList<HttpConnection> c = new ArrayList<HttpConnection>(activeConnections);
			for (HttpConnection connection : c) {
				connection.shutdown();
			}
			activeConnections.clear();
			for (Socket queued : queuedConnections) {
				try {
					queued.close();
				} catch (IOException e) {
				}
			}
			// Only queued sockets are subtracted here; a worker subtracts its own socket in its
			// finally block after closing it.
			openSockets -= queuedConnections.size();
			queuedConnections.clear();
		}
	}

	/*
	 * Queue incoming connection for processing.
	 */
	public void queueConnection(Socket connection) {
		synchronized(syncLock) {
			if (cancelled) {
				try {
					connection.close();
				} catch (IOException e) {
				}
				return;
			}
			// The watcher starts lazily; once cancelled is set the code returns above, so a
			// watcher is never restarted after shutdown.
			if (keepAliveWatcherThread == null) {
				keepAliveWatcherThread = new KeepAliveWatcherThread();
				keepAliveWatcherThread.execute();
			}
			// With the default limit of 100, a socket that arrives while 100 are open gets the 503
			// response.
			if (openSockets >= maximumOpenSockets) {
				closeWith503Message(connection);
			} else {
				queuedConnections.add(connection);
				openSockets++;
				// The pool grows only when no worker is waiting. Once the pool is more than half
				// full (11 of 20 by default), one idle connection is closed first so its worker
				// can come back for the queue.
				if (idleCount==0) {
					if (threadPool.size() > threadPoolSize / 2) {
						scavengeConnection();
					}
					if (threadPool.size() < threadPoolSize) {
						startThread();
					}
				}
				// Wakes one waiting worker; a newly started thread sees the non-empty queue on its
				// first check.
				syncLock.notify();
			}
		}
	}

	/*
	 * Close the first idle connection, if any. 
	 */
	private void scavengeConnection() {
		synchronized(syncLock) {
			// Stops after the first connection that closeIfIdle reports as closed.
			for (HttpConnection httpConnection : activeConnections) {
				if (httpConnection.closeIfIdle()) break;
			}
		}	
	}
	private void startThread() {
		// Called only from queueConnection, while syncLock is held.
		ServiceThread serviceThread = new ServiceThread(threadPoolName + " #" + (threadInstance++));
		threadPool.add(serviceThread);
		serviceThread.execute();
	}

	/*
	 * Used when it's busy and cannot accept the connection.
	 */
	private void closeWith503Message(Socket socket) {
		Log.e(TAG,"Too busy. Connection terminated with 503 error.");
		try {
			// write503Message swallows its own write errors, so the socket is still closed.
			write503Message(socket);
			socket.close();
		} catch (IOException e) {
			// Ignore errors because there's nothing to do
		}
	}
	
	/**
	 * The body is encoded first so that Content-Length is its exact byte count, not its character
	 * count.
	 */
	private static byte[] make503Message() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			HeaderWriter hw = new HeaderWriter(baos);
			hw.write("<!DOCTYPE html><html><head><title>Too busy</title></head><body><h1>Site is temporarily unavailable due to load</h1><p>Try again later.</p></body></html>\r\n");
			hw.flush();
			byte[] bodyBytes = baos.toByteArray();
			
			ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
			HeaderWriter hw1 = new HeaderWriter(baos1);
			hw1.writeLine("HTTP/1.1 503 Service Temporarily Unavailable");
			hw1.writeLine("Status: 503 Service Temporarily Unavailable");
			hw1.writeLine("Retry-After: 5");
			hw1.writeLine("Content-Length: " + Integer.toString(bodyBytes.length));
			hw1.writeLine("Content-Type: text/html; charset=utf-8");
			hw1.writeLine();
			hw1.write(bodyBytes);
			hw1.flush();
			
			return baos1.toByteArray();
		} catch (Exception ex) {
			return null;
		}
	}
	
	private void write503Message(Socket socket) {
		try {
			socket.getOutputStream().write(s503Message);
		} catch (IOException e) {
		}
	}

	/**
	 * Owns one worker thread. The thread waits for a queued socket, services it, closes it and
	 * waits again. It ends when it is cancelled, when it is interrupted, or after MAX_WAIT_TIME
	 * passes with nothing queued.
	 */
	private class ServiceThread {

		private static final long MAX_WAIT_TIME = 15000;
		private Thread thread;
		private boolean cancelled;
		private HttpConnection connection;
		private final String threadName;

		public ServiceThread(String threadName) {
			this.threadName = threadName;
		}

		private void serviceThread() {
			try {
				while (true) {
					// Wait for work
					Socket connection = null;
					long startTime = SystemClock.uptimeMillis();
					try {
						HttpConnection httpConnection;
						synchronized (syncLock) {
							// The increment and the decrement in finally bracket the whole wait,
							// so the count stays right on return, on interruption and on taking
							// work.
							idleCount++;
							try {
								while (true) {
									if (queuedConnections.size() != 0) {
										// there's work to do
										connection = queuedConnections.remove(0);
										httpConnection = new HttpConnection();
										this.connection = httpConnection;
										httpConnection.bind(connection);
										// The watcher may be waiting with no time limit; this
										// notify makes it switch to timed sweeps.
										synchronized (activeConnections) {
											activeConnections.add(httpConnection);
											activeConnections.notifyAll();
										}
										break;
									}
									// The flag is checked both before and after waiting because
									// cancel sets it and notifies under this same lock.
									if (cancelled) return;
									syncLock.wait(MAX_WAIT_TIME);
									if (cancelled) return;
									long elapsedMS = SystemClock.uptimeMillis() - startTime;
									// A wait can end early on notify. The thread retires only when
									// the full time has passed since it began waiting and the
									// queue is still empty. For example, if it is woken after 6 s
									// with nothing queued, it loops and waits again.
									if (queuedConnections.size() == 0 && elapsedMS > MAX_WAIT_TIME) {
										// idle for too long: let the thread end
										if (threadPool.size() >= idlePoolSize) {
											threadPool.remove(this);
										}
										return;
									}
								}
							} finally {
								idleCount--;
							}
						}
						try {
							serviceConnection(connection, httpConnection);
						} finally {
							// The HttpConnection is closed and unregistered even if the handler
							// throws.
							httpConnection.close();
							synchronized (syncLock) {
								activeConnections.remove(httpConnection);
							}
						}
					} catch (IOException e) {
						// ignore errors; the socket is closed below
					} finally {
						// connection stays null when the thread retires without taking work.
						// Otherwise each dequeued socket is closed and counted down exactly once,
						// whether servicing succeeded or not.
						if (connection != null) {
							try {
								try {
									connection.close();
								} catch (IOException e) {
									// ignore errors
								}
							} finally {
								synchronized (syncLock) {
									openSockets--;
								}
							}
						}
					}
				}
			} catch (InterruptedException ex) {
				// Cancellation expected
			} finally {
				// Runs on every exit path, so a finished thread always leaves the pool.
				synchronized (syncLock) {
					threadPool.remove(this);
				}
			}
		}

		private void serviceConnection(Socket socket, HttpConnection connection) {
			connectionHandler.serviceConnection(socket, connection);
		}

		private void execute() {
			thread = new Thread(new Runnable() {

				@Override
				public void run() {
					serviceThread();
				}

			}, this.threadName);
			thread.setPriority(Thread.NORM_PRIORITY - 1);
			thread.start();
		}

		private void cancel() {
			synchronized (syncLock) {
				// Set flag used to force quit
				this.cancelled = true;
				// Interrupting a thread that is in syncLock.wait raises InterruptedException,
				// which ends its loop.
				if (this.thread != null) {
					// If it's waiting right now, tell it to quit
					this.thread.interrupt();
					this.thread = null;
				}
				// Wakes all waiting workers; each one then checks its own cancelled flag.
				syncLock.notifyAll();
			}
		}

	}

	/**
	 * Waits on the activeConnections monitor rather than syncLock, then takes syncLock to sweep
	 * the list, which is the same lock workers hold when they add or remove entries.
	 */
	private class KeepAliveWatcherThread {

		private Thread thread;
		private boolean cancelled;

		public KeepAliveWatcherThread() {};

		public void execute() {
			thread = new Thread(new Runnable() {

				@Override
				public void run() {
					serviceThread();
				}

			}, threadPoolName + "-KeepAlive");
			thread.setPriority(Thread.NORM_PRIORITY - 2);
			thread.start();
		}

		private void serviceThread() {
			try {
				while (true) {
					synchronized (activeConnections) {
						boolean cancelled = this.cancelled;
						if (cancelled) return;
						// With no active connections it waits up to Integer.MAX_VALUE ms, until a
						// worker registers a connection and notifies; otherwise it wakes every 5
						// s.
						activeConnections.wait(activeConnections.size() != 0 ? KEEP_ALIVE_TIMEOUT_MS : Integer.MAX_VALUE);
						cancelled = this.cancelled;
						if (cancelled) return;
					}
					synchronized (syncLock) {
						for (HttpConnection httpConnection : activeConnections) {
							httpConnection.closeIfStale();
						}
					}
				}
			} catch (InterruptedException ex) {
				// Cancellation expected
			}
		}

		public void cancel() {
			synchronized (activeConnections) {
				this.cancelled = true;
				if (this.thread != null) {
					this.thread.interrupt();
					this.thread = null;
				}
				activeConnections.notifyAll();
			}
		}

	}
	/**
	 * Called on a worker thread with the socket and its bound HttpConnection; when it returns, the
	 * manager closes both.
	 */
	public interface ConnectionHandler {

		void serviceConnection(Socket socket, HttpConnection httpConnection);
		
	}
	
}
