/*
 * Wraps another DataSource so that a background thread reads ahead one 64 KiB block while the
 * caller uses the previous block. open passes the spec to the wrapped source and starts the Reader
 * thread. read copies bytes out of the outer buffer and, once it is used up, fetches the next
 * block through Reader.readBuffer. close stops and joins the thread before it closes the wrapped
 * source.
 */
package com.daltevo.media;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * DataSource wrapper that reads ahead from another data source on a background thread
 * to improve its reading performance.
 */
public class PrereadingDatasource implements DataSource {
  private static final int BUFFER_SIZE = 64 * 1024;

  private final Uri uri;
  private TransferListener transferListener;
  private Reader reader;
  private byte[] buffer = new byte[BUFFER_SIZE];
  /**
   * Byte count of the block held in buffer, or -1 once end of input or close has been reached;
   * readIndex is the next unread position in that block.
   */
  private int available;
  private int readIndex;
  private DataSpec dataSpec;

  public PrereadingDatasource(DataSource d) {
    this.uri = d.getUri();
    reader = new Reader(d);
  }


  @Override
  public void addTransferListener(TransferListener transferListener) {
    this.transferListener = transferListener;
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    this.dataSpec = dataSpec;
    available = 0;
    return reader.open(dataSpec);
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (length == 0) {
      return 0;
    }

    int read = 0;
    int result;
    while (length != 0) {
      if (available > readIndex) {
        int toCopy = Math.min(length, available - readIndex);
        if (toCopy < 8) {
          // Small copies use a plain loop instead of System.arraycopy.
          for (int i = 0; i < toCopy; i++) {
            buffer[offset + i] = this.buffer[readIndex + i];
          }
        } else {
          System.arraycopy(this.buffer, readIndex, buffer, offset, toCopy);
        }
        offset += toCopy;
        readIndex += toCopy;
        length -= toCopy;
        read += toCopy;
      } else if (available == -1) {
        break;
      } else {
        try {
          available = reader.readBuffer(this.buffer);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new InterruptedIOException();
        }
        readIndex = 0;
        if (available == -1) {
          break;
        }
      }
    }

    // -1 is returned only when nothing was copied, so bytes copied before end of input are still
    // returned as data.
    result = read != 0 ? read : -1;

    if (result != -1) {
      if (transferListener != null) {
        transferListener.onBytesTransferred(this, this.dataSpec, true, result);
      }
    }
    return result;
  }

  @Override
  public Uri getUri() {
    return uri;
  }

  @Override
  public void close() {
    try {
      reader.close();
    } catch (IOException ignore) {
      // already shutting it down
    }
    // Makes any later read return -1 without asking the stopped Reader for another block.
    available = -1;
  }

  private static class Reader {
    private final DataSource dataSource;

    private final Object readLock = new Object();

    private byte[] buffer = new byte[BUFFER_SIZE];
    private int available;
    private Thread thread;
    private boolean open;
    private boolean ready;
    private IOException threadException;

    Reader(DataSource d) {
      this.dataSource = d;
    }

    public long open(DataSpec spec) throws IOException {
      if (open) {
        throw new IllegalStateException("Already open");
      }
      long len = dataSource.open(spec);
      ready = false;
      open = true;
      available = 0;
      threadException = null;
      startReadThread();

      return len;
    }

    private void startReadThread() {
      Thread thread = new Thread(this::readerThread);
      thread.setName("Exo Preread");
      thread.setDaemon(true);
      thread.setPriority(Thread.NORM_PRIORITY - 1);
      this.thread = thread;
      thread.start();
    }

    private void readerThread() {
      while (true) {
        synchronized (readLock) {
          try {
            if (!open) {
              return;
            }
            // Only one block is held at a time, so the thread waits here until readBuffer takes
            // the current block and clears ready.
            if (ready) {
              readLock.wait();
            } else {
              // The read runs while readLock is held, so readBuffer and close wait until it
              // returns.
              available = dataSource.read(buffer, 0, buffer.length);
              if (!open) {
                return;
              }
              ready = true;
              readLock.notifyAll();
            }
          } catch (IOException e) {
            // The error is passed to the consumer through threadException. ready stays true
            // afterwards, so every later readBuffer call throws it again.
            threadException = e;
            // Wake the consumer so it can report the error.
            ready = true;
            readLock.notifyAll();
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    }

    int readBuffer(byte[] buffer) throws IOException, InterruptedException {
      synchronized (readLock) {
        while (!ready) {
          readLock.wait();
        }
        if (threadException != null) {
          thread = null;
          throw threadException;
        }
        if (available != -1) {
          System.arraycopy(this.buffer, 0, buffer, 0, available);
        }
        int ret = available;
        ready = false;
        readLock.notifyAll();
        return ret;
      }
    }

    public void close() throws IOException {
      if (open) {
        synchronized (readLock) {
          // Clearing open under the lock and notifying wakes a thread that is waiting, so it sees
          // the flag and exits.
          open = false;
          readLock.notifyAll();
        }
        ready = false;
        if (thread != null) {
          try {
            // Joining before dataSource.close means no read on the wrapped source is still running
            // when the source is closed.
            thread.join();
            thread = null;
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }
      }
      dataSource.close();
    }
  }
}
