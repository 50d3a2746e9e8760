package com.daltevo.netplayer.fragments;

import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import com.daltevo.common.ToastEx;
import com.daltevo.common.Utility;
import com.daltevo.media.DataModelFragment;

/**
 * Tracks time seeking where consecutive clicks result in increased seek times up until an upper limit.
 */
class TimedSeekTracker
{
    // How far apart can clicks be in order to increase the time of the seek.
    private static final long TIMED_SEEK_THRESHOLD_MS = 1500;

    /**
     * Seek steps in ms, indexed by the count of quick clicks in a row. The short table is used for
     * tracks under 15 minutes.
     */
    private static final long[] shortTimeSeekLengths =
            { 5000L, 10000L, 15000L, 30000L, 60000L };
    private static final long[] longTimeSeekLengths =
            { 15000L, 30000L, 60000L, 5 * 60000L, 10 * 60000L };

    private int direction;
    private long lastClickTime;
    private int state;
    private long baseSeekTime;
    private long baseDuration;

    TimedSeekTracker(int direction)
    {
        this.direction = direction;
    }

    public void onClick(DataModelFragment fragment, View view)
    {
        // Without metadata there is nothing to seek in, so the click is ignored.
        if (fragment.getPlayerMetadata() == null)
            return;

        long duration = fragment.getPlayerLengthMs();
        long currentSeekTime = fragment.getPlayerPositionMs();

        long now = SystemClock.uptimeMillis();
        // A different duration means a different track, so the click streak starts over.
        if (baseDuration != duration)
        {
            lastClickTime = 0;
            baseDuration = duration;
        }

        long[] timeArray = longTimeSeekLengths;
        if (baseDuration < 15 * 60000)
            timeArray = shortTimeSeekLengths;

        long timeDiffMs = now - lastClickTime;
        if (timeDiffMs > TIMED_SEEK_THRESHOLD_MS)
        {
            state = 0;
            // Every click in a streak seeks from this base, so the steps do not add up. With the
            // short table, the third quick click lands at base ± 15000 ms, not base ± 30000.
            baseSeekTime = currentSeekTime;
        }
        else
        {
            state++;
        }
        lastClickTime = now;

        long seekTime;
        if (state < timeArray.length)
            seekTime = timeArray[state];
        else
            seekTime = timeArray[timeArray.length - 1] * (state - timeArray.length + 2);

        long targetSeekTime = baseSeekTime + direction * seekTime;
        boolean bounded = false;

        if (targetSeekTime < 0)
        {
            targetSeekTime = 0;
            bounded = true;
        }
        else if (targetSeekTime >= duration)
        {
            targetSeekTime = duration;
            bounded = true;
        }
        // Covers a negative duration, which the upper clamp above would pass through.
        if (targetSeekTime < 0)
            targetSeekTime = 0;

        fragment.seek(targetSeekTime);

        String label = Utility.secondsToDisplayDuration(seekTime / 1000);
        if (direction < 0)
            label = "-" + label;
        else
            label = "+" + label;

        // If the time change bounded, reset the click time to zero so that the
        // next seek will be back to the short time.
        if (bounded)
            lastClickTime = 0;

        if (view != null)
            ToastEx.makeText(view.getContext(), label, Toast.LENGTH_SHORT, view).show();
    }
}
