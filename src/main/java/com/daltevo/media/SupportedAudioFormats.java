/*
 * Holds a bit set recording whether M4A, WMA, FLAC and Vorbis audio are supported, plus a validity
 * bit. The whole set is kept as one int under "audioSupportFlags" in the private "AudioSupport"
 * preferences. The constructor loads the stored value, setters change only memory, and saveResults
 * writes it back. A missing preference reads as 0, so every format reports unsupported and
 * isDataValid is false.
 */
package com.daltevo.media;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SupportedAudioFormats
    {
    /**
     * Each flag is a distinct power of two so flags can be combined. The stored int depends on
     * these values, so changing one would misread saved data.
     */
    public static int M4A_FLAG = 1;
    public static int WMA_FLAG = 2;
    public static int FLAC_FLAG = 4;
    public static int VORBIS_FLAG = 8;
    public static int VALID_FLAG = 128;

    int flags;

    /**
     * Sets or clears only the bits in flag and leaves the others alone. For example, flags 5 with
     * setBit(false, 4) gives 1.
     */
    public void setBit(boolean value, int flag)
        {
        if ( value )
            flags |= flag;
        else
            flags &= ~flag;
        }

    public int getFlags()
        {
        return flags;
        }

    public void setFlags(int flags)
        {
        this.flags = flags;
        }

    private boolean getBit(int flag)
        {
        return (flags&flag) != 0;
        }

    public boolean isM4aSupported()
    {
        return getBit(M4A_FLAG);
    }

    public void setM4aSupported(boolean value)
    {
        setBit(value,M4A_FLAG);
    }

    public boolean isWmaSupported()
        {
        return getBit(WMA_FLAG);
        }

    public void setWmaSupported(boolean value)
        {
        setBit(value,WMA_FLAG);
        }

    public boolean isFlacSupported()
        {
        return getBit(FLAC_FLAG);
        }

    public void setFlacSupported(boolean value)
        {
        setBit(value,FLAC_FLAG);
        }


    public boolean isVorbisSupported()
        {
        return getBit(VORBIS_FLAG);
        }

    public void setVorisSupported(boolean value)
        {
        setBit(value,VORBIS_FLAG);
        }

    public void setDataValid(boolean b)
        {
        setBit(b,VALID_FLAG);
        }

    /**
     * Replaces the in-memory flags with the stored value, discarding any unsaved changes.
     */
    public void reload(Context context)
        {
        flags  = getFlags(context);
        }

    public static int getFlags(Context context)
        {
        SharedPreferences pref = context.getSharedPreferences("AudioSupport",Context.MODE_PRIVATE);
        return pref.getInt("audioSupportFlags",0);
        }

    Context context;


    public SupportedAudioFormats(Activity activity)
        {
        reload(activity);
        }

    public boolean isDataValid()
        {
        return getBit(VALID_FLAG);
        }


    /**
     * Uses commit, which writes synchronously and returns whether the write succeeded.
     */
    public boolean saveResults(Context context)
        {
        SharedPreferences.Editor e = context.getSharedPreferences("AudioSupport",
                Context.MODE_PRIVATE).edit();
        e.putInt("audioSupportFlags",flags);
        return e.commit();
        }

    protected boolean m4aSupported;

    }
