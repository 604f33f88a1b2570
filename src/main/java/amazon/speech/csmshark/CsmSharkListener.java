/*
 * Singleton that records sharkables. Every method is synchronized on the instance, so the
 * recording flag and entry list stay consistent across threads. onSharkable stamps each entry with
 * SystemClock.elapsedRealtime, and getSharkables filters on the same clock. The list keeps growing
 * for the whole recording, and only startRecording clears it.
 */
package amazon.speech.csmshark;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The process-wide CSM interceptor. While recording it keeps every sharkable it is handed, with
 * the time it arrived, so that getSharkables can return those of a recent span.
 */
public class CsmSharkListener implements ICsmInterceptor, ISharkableEnqueuer {
    /**
     * Created lazily by getInstance under the class lock, so all callers share one instance.
     */
    private static CsmSharkListener sInstance;

    private final List<Entry> mEntries = new ArrayList<>();
    private boolean mRecording;

    /**
     * mTime is elapsedRealtime at arrival; it counts from boot, including sleep, so wall-clock
     * changes do not move the window.
     */
    private static class Entry {
        final long mTime;
        final Sharkable mSharkable;

        Entry(long time, Sharkable sharkable) {
            mTime = time;
            mSharkable = sharkable;
        }
    }

    public static synchronized CsmSharkListener getInstance() {
        if (sInstance == null) {
            sInstance = new CsmSharkListener();
        }
        return sInstance;
    }

    /**
     * Sharkables handed over while not recording are dropped.
     */
    @Override
    public synchronized void onSharkable(Sharkable sharkable) {
        if (mRecording) {
            mEntries.add(new Entry(SystemClock.elapsedRealtime(), sharkable));
        }
    }

    /**
     * Starts a new recording; what an earlier one kept is dropped.
     */
    @Override
    public synchronized void startRecording() {
        mEntries.clear();
        mRecording = true;
    }

    @Override
    public synchronized void stopRecording() {
        // Entries are kept, so getSharkables still answers after recording stops.
        mRecording = false;
    }

    /**
     * @return the kept sharkables that arrived within the last msecs milliseconds, oldest first
     */
    @Override
    public synchronized Collection<Sharkable> getSharkables(int msecs) {
        // The bound is inclusive. With msecs 1000 at time 5000, since is 4000: an entry at 4000 is
        // kept and one at 3999 is not. A negative msecs puts since in the future, so the result is
        // empty.
        long since = SystemClock.elapsedRealtime() - msecs;
        // A new list on every call, so callers cannot change the recorded entries through it.
        List<Sharkable> sharkables = new ArrayList<>();
        for (Entry entry : mEntries) {
            if (entry.mTime >= since) {
                sharkables.add(entry.mSharkable);
            }
        }
        return sharkables;
    }
}
