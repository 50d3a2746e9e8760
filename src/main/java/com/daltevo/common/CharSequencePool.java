/*
 * An arena that copies character sequences into one shared, growing char buffer and hands back
 * reusable PooledCharSequence views of slices of it. mark and release work like a stack. release
 * rewinds both the sequence count and the char position to a mark, so later sequences and their
 * characters are reused by the next allocations. reset frees everything. A returned sequence stays
 * valid only until its slot is released.
 */
package com.daltevo.common;

public class CharSequencePool {
    private char[] mCharBuffer=new char[128];
    private PooledCharSequence[] mSequences;
    int mSequencePosition;
    int mCharPosition;


    public CharSequencePool(int initialSequenceCapacity,int initialCharCapacity) {
        mSequences=new PooledCharSequence[initialSequenceCapacity];
        mCharBuffer=new char[initialCharCapacity];
    }

    public CharSequencePool() {
        this(4,128);
    }

    public CharSequence allocate(CharSequence original)
    {
        // The sequence slot is taken before characters are reserved, so if the buffer grows the
        // loop in reserveCharacters repoints this slot as well.
        PooledCharSequence ret=allocateSequence();
        final int length=original.length();
        final int startPos=mCharPosition;
        reserveCharacters(length);
        final char[] buffer=mCharBuffer;
        int pos=startPos;
        for(int i=0;i<length;i++,pos++)
        {
            buffer[pos]=original.charAt(i);
        }
        mCharPosition=pos;
        ret.set(buffer,startPos,length);
        return ret;
    }

    public int mark() {
        return mSequencePosition;
    }

    public void release(int mark) {
        if(mark>0) {
            // Characters are freed back to the end of the last kept sequence. For example, with
            // two sequences of lengths 5 and 3, release(1) sets the char position to 5 and drops
            // the second.
            mCharPosition = mSequences[mark - 1].getEndIndex();
        } else {
            mCharPosition = 0;
        }
        mSequencePosition=mark;
    }


    private void reserveCharacters(int numRequested) {
        // The buffer doubles until the request fits. For example, with 128 chars, position 100 and
        // a request of 40, 140 >= 128 grows it to 256.
        while(mCharPosition+numRequested>=mCharBuffer.length) {
            char[] charBuffer=new char[mCharBuffer.length*2];
            System.arraycopy(mCharBuffer,0,charBuffer,0,mCharPosition);
            mCharBuffer=charBuffer;
            // Live sequences still reference the old array, so each one is pointed at the new
            // buffer.
            for(int i=0;i<mSequencePosition;i++) {
                mSequences[i].updateBuffer(charBuffer);
            }
        }
    }

    private PooledCharSequence allocateSequence()
    {
        if(mSequencePosition>=mSequences.length)
            growSequences();
        // Slots past a grow start out null and are filled lazily. Released slots keep their object
        // and are reused here.
        PooledCharSequence ret=mSequences[mSequencePosition];
        if(ret==null) {
            ret=new PooledCharSequence(mCharBuffer,0,0);
            mSequences[mSequencePosition]=ret;
        }
        mSequencePosition++;
        return ret;
    }

    private void growSequences(){
        PooledCharSequence []newSequences=new PooledCharSequence[mSequences.length*2];
        for(int i=0;i<mSequences.length;i++) {
            newSequences[i]=mSequences[i];
        }
        mSequences=newSequences;
    }

    public void reset() {
        mSequencePosition=0;
        mCharPosition=0;
    }
}
