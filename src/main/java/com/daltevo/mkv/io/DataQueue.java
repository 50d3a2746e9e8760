/*
 * Buffers the DataBlocks of one track in a concurrent FIFO, alongside one metadata byte array.
 * writeData appends a block and wakes every thread waiting on LOCK. take and peek never wait; they
 * return null when the queue is empty.
 */
package com.daltevo.mkv.io;

import com.daltevo.mkv.Track;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A queue for blocks of media data.
 */
public class DataQueue
{
    /**
     * The lock is static, so every DataQueue instance shares one monitor. A notifyAll from any
     * queue wakes the waiters of all of them.
     */
    private static final Object LOCK = new Object();

    private final Track track;
    private byte[] metadata;
    ConcurrentLinkedQueue<DataBlock> queue = new ConcurrentLinkedQueue<DataBlock>();

    public DataQueue(Track track)
    {
        this.track = track;
    }

    public void writeMetadata(byte[] metadata)
    {
        synchronized (LOCK)
        {
            this.metadata = metadata;
        }
    }

    public void writeData(DataBlock data)
    {
        synchronized (LOCK)
        {
            queue.add(data);
            LOCK.notifyAll();
        }
    }

    public byte[] getMedatadata()
    {
        return metadata;
    }

    public DataBlock take()
    {

        return queue.poll();
    }

    public DataBlock peek()
    {
        return queue.peek();
    }
}
