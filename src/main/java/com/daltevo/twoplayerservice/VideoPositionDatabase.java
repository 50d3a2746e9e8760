/*
 * Keeps a list of saved playback positions, ordered most recent first and keyed by file path,
 * content type and title, and shares it through one weakly held instance. saveVideoPosition rounds
 * the raw position with getSavePosition. setResumeDatabasePosition then deletes, updates, promotes
 * or inserts the entry at the front of the array, tells listeners about the front entry and writes
 * a snapshot in the background through AsyncIoTask. Lookups scan the same array, and
 * getVideoPosition turns a nearly finished position into -1. The list is loaded once, in the
 * constructor, from SavedVideoPosition.load.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;

import com.daltevo.common.AsyncIoTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VideoPositionDatabase {
    /**
     * Weak reference, so the database can be collected once no caller holds it; the next
     * getInstance then builds a new one and reloads positions from storage.
     */
    private static WeakReference<VideoPositionDatabase> instance;
    private static Object INTANCE_LOCK = new Object();

    /**
     * The check and the creation run under one lock, so concurrent callers get the same instance
     * while it is alive.
     */
    public static VideoPositionDatabase getInstance(Context context) {
        VideoPositionDatabase ret;
        synchronized (INTANCE_LOCK) {
            if (instance != null) {
                ret = instance.get();
                if (ret != null)
                    return ret;
            }
            ret = new VideoPositionDatabase(context);
            instance = new WeakReference<>(ret);
            return ret;
        }
    }

    Context context;
    private VideoPositionDatabase(Context context) {
        // Keeps the application context rather than the caller's, so the shared instance does not
        // hold on to an activity.
        this.context = context.getApplicationContext();
        loadSavedVideoPositions();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Upper limit on the array length; inserting a new key into a full list drops the entry at the
     * end.
     */
    private static final int MAX_SAVED_POSITION = 200;

    /**
     * Index 0 holds the most recently saved key. If load left this null, every save returns
     * without doing anything.
     */
    private SavedVideoPosition[] savedVideoPositions;
    private void loadSavedVideoPositions() {
        savedVideoPositions = SavedVideoPosition.load(getContext());
    }


    /**
     * Example with duration 600000: position 10000 becomes -1 and deletes the entry, 300000 is
     * stored as is, and 590000 (over 97%) is stored as 600000.
     */
    public void saveVideoPosition(String filePath, String contentType, String title, long position, long duration) {
        setResumeDatabasePosition(new SavedVideoPosition.Key(filePath, contentType, title), getSavePosition(position, duration), duration);
    }

    /**
     * Linear scan that skips null slots and returns the first matching index, or -1.
     */
    private static int getResumeIndex(SavedVideoPosition[] savedVideoPositions, SavedVideoPosition.Key settingsKey) {
        for (int i = 0; i < savedVideoPositions.length; i++) {
            if (savedVideoPositions[i] != null && settingsKey.equals(savedVideoPositions[i].getKey())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps each key at most once in the array and puts the touched key at index 0. save records
     * whether the array changed and so must be written.
     */
    private void setResumeDatabasePosition(SavedVideoPosition.Key resumeKey, long position, long duration) {
        boolean save = false;
        if (savedVideoPositions == null)
            return;

        int resume = getResumeIndex(savedVideoPositions, resumeKey);

        // A negative position means delete. The loop searches again after each removal, so every
        // entry with this key is removed. Each pass shrinks the array by one and sends a delete
        // notice first.
        if (position < 0) {
            while (resume != -1) {
                save = true;
                SavedVideoPosition[] newSavedVideoPositions = new SavedVideoPosition[savedVideoPositions.length - 1];
                onResumePositionDeleted(savedVideoPositions[resume]);
                {
                    int toIndex = 0;
                    for (int fromIndex = 0; fromIndex < savedVideoPositions.length; fromIndex++) {
                        if (fromIndex != resume) {
                            newSavedVideoPositions[toIndex] = savedVideoPositions[fromIndex];
                            toIndex++;
                        }
                    }
                }
                savedVideoPositions = newSavedVideoPositions;
                resume = getResumeIndex(savedVideoPositions, resumeKey);
            }
        }
        else {
            // The key is already at the front, so the entry is updated in place and the order is
            // kept. An identical position and duration returns early, with no notice and no write.
            if (resume == 0) {
                // Changed?
                SavedVideoPosition savedVideoPosition = savedVideoPositions[0];
                if (savedVideoPosition.getResumePosition() == position && savedVideoPosition.getDuration() == duration)
                    return;

                save = true;
                savedVideoPosition.setResumePosition(position);
                savedVideoPosition.setDuration(duration);
            }
            else if (resume != -1) {
                save = true;
                SavedVideoPosition[] newSavedVideoPositions = new SavedVideoPosition[savedVideoPositions.length];
                newSavedVideoPositions[0] = new SavedVideoPosition(resumeKey, position, duration);
                int toIndex = 1;
                for (int fromIndex = 0; fromIndex < resume; fromIndex++)
                {
                    newSavedVideoPositions[toIndex] = savedVideoPositions[fromIndex];
                    toIndex++;
                }
                for (int fromIndex = resume + 1; fromIndex < savedVideoPositions.length; fromIndex++)
                {
                    newSavedVideoPositions[toIndex] = savedVideoPositions[fromIndex];
                    toIndex++;
                }
                savedVideoPositions = newSavedVideoPositions;
            }
            else {
                // If the list is already at max, the last item is simply dropped.
                int length = savedVideoPositions.length + 1;
                // Example: with 200 entries the new array stays at 200, and the loop copies old
                // slots 0 to 198 into 1 to 199, so old 199 is lost. With 5 entries the array grows
                // to 6 and all five move down one.
                if (length > MAX_SAVED_POSITION)
                    length = MAX_SAVED_POSITION;
                save = true;
                SavedVideoPosition[] newSavedVideoPositions = new SavedVideoPosition[length];
                newSavedVideoPositions[0] = new SavedVideoPosition(resumeKey, position, duration);
                int toIndex = 1;
                for (int fromIndex = 0; fromIndex < length - 1; fromIndex++)
                {
                    newSavedVideoPositions[toIndex] = savedVideoPositions[fromIndex];
                    toIndex++;
                }
                savedVideoPositions = newSavedVideoPositions;
            }

            // Only the update and insert paths reach this point, and index 0 now holds the saved
            // key.
            onResumePositionUpdated(savedVideoPositions[0]);
        }

        if (save) {
            // Takes the array reference now, so a later call that replaces the field cannot change
            // what this background write stores.
            final SavedVideoPosition[] myPositions = savedVideoPositions;
            new AsyncIoTask() {
                @Override
                protected void doInBackground() {
                    SavedVideoPosition.save(context, myPositions);
                }

                @Override
                protected void onPostExecute() {
                }

                @Override
                protected void onPostExecuteException(Exception e) {
                }
            }.execute();
        }
    }

    private void onResumePositionUpdated(SavedVideoPosition savedVideoPosition) {
        // Copies the listeners first, so a listener can add or remove listeners during its
        // callback without disturbing this loop.
        Listener[] listeners = new Listener[this.listeners.size()];
        listeners = this.listeners.toArray(listeners);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].onResumePositionUpdated(savedVideoPosition);
        }
    }

    private void onResumePositionDeleted(SavedVideoPosition savedVideoPosition) {
        // Listeners learn of a deletion as an update with position 0 and the old duration; there
        // is no separate delete event.
        onResumePositionUpdated(new SavedVideoPosition(savedVideoPosition.getKey(), 0, savedVideoPosition.getDuration()));
    }

    public interface Listener {
        void onResumePositionUpdated(SavedVideoPosition savedVideoPosition);
    }

    private List<Listener> listeners = new ArrayList<>();
    public void addListener(Listener listener) {
        listeners.add(listener);
    }
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }


    /**
     * Inner, non-static class, so each instance is created through a database instance, as
     * getViewRecord does.
     */
    public class ViewRecord {
        private long position;
        private long duration;

        public ViewRecord(long position, long duration) {
            this.position = position;
            this.duration = duration;
        }

        public long getPosition() {
            return position;
        }

        public long getDuration() {
            return duration;
        }
    }
    /**
     * Returns the stored position and duration, unchanged, for the first matching key, or null
     * when the key is not saved.
     */
    public ViewRecord getViewRecord(String filePath, String contentType, String title) {
        SavedVideoPosition.Key resumeKey = new SavedVideoPosition.Key(filePath, contentType, title);
        for (int i = 0; i < savedVideoPositions.length; i++) {
            final SavedVideoPosition savedVideoPosition = savedVideoPositions[i];
            if (savedVideoPosition.getKey().equals(resumeKey)) {
                long position = savedVideoPositions[i].getResumePosition();
                return new ViewRecord(position, savedVideoPosition.getDuration());
            }
        }
        return null;
    }

    public long getVideoPosition(String filePath, String contentType, String title) {
        SavedVideoPosition.Key resumeKey = new SavedVideoPosition.Key(filePath, contentType, title);
        for (int i = 0; i < savedVideoPositions.length; i++) {
            final SavedVideoPosition savedVideoPosition = savedVideoPositions[i];
            if (savedVideoPosition.getKey().equals(resumeKey)) {
                // 97% consistutes a "watched".
                long position = savedVideoPositions[i].getResumePosition();
                // Computed in long arithmetic: duration 600000 gives a cutoff of 582000. A stored
                // 600000, which is what getSavePosition's rounding produces, is above it and
                // yields -1.
                long cutoff = savedVideoPosition.getDuration() * 97l / 100l;
                if (position > cutoff)
                    position = -1;
                return position;
            }
        }
        // A key that is not saved returns 0.
        return 0;
    }

    /**
     * The 97% check runs first, so a short video (duration 10000, position 9800) is stored as
     * 10000 instead of being deleted by the 15000 rule. With duration 0, the float division gives
     * infinity for any positive position, which returns 0; position 0 gives NaN, which fails the
     * check and returns -1.
     */
    public static long getSavePosition(long position, long duration) {
        if ((float) position / duration >= .97f)
            return duration;

        if (position < 15000)
            return -1;

        return position;
    }
}
