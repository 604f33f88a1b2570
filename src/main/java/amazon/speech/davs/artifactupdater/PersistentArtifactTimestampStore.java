package amazon.speech.davs.artifactupdater;

import amazon.speech.davs.davsclient.Util;
import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import android.content.Context;
import android.content.SharedPreferences;

/** A class to save and retrieve time entries for a given artifact. */
public class PersistentArtifactTimestampStore {

    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS, PersistentArtifactTimestampStore.class);

    /** The timestamp value that will be returned if the timestamp fetch failed. */
    public static final long TIMESTAMP_FETCH_FAILED = -1L;

    private static final String ARTIFACT_TIMESTAMP_FILE_NAME = "artifact_timestamps";
    private static final String ARTIFACT_TIMESTAMP_KEY = "fingerprint_timestamp";

    final SharedPreferences mSharedPreferences;

    /** Constructs a persistent store for timestamps. */
    public PersistentArtifactTimestampStore(Context context) {
        this(context, ARTIFACT_TIMESTAMP_FILE_NAME);
    }

    /** Package-private constructor to set preferences file name. This does not sanitize input. */
    PersistentArtifactTimestampStore(Context context, String artifactTimestampFileName) {
        Util.nullCheck(context, "context");
        Util.nullCheck(artifactTimestampFileName, "artifactTimestampFileName");
        // MODE_PRIVATE limits the file to this app; each distinct file name is a separate store.
        mSharedPreferences = context.getSharedPreferences(artifactTimestampFileName, Context.MODE_PRIVATE);
    }

    /** Add the current time as a new entry for the given artifact. */
    public void updateTimestamp() {
        updateTimestamp(System.currentTimeMillis());
    }

    /**
     * Add a new timestamp for the given artifact.
     *
     * <p>If there is a previous timestamp which is more recent than the current timestamp passed,
     * this call will be a no-op and a warning from {@link Log#w} will be made.
     *
     * @param newTimestamp The timestamp value to set, in milliseconds.
     */
    public void updateTimestamp(long newTimestamp) {

        // With nothing stored this is -1, so any non-negative first timestamp is accepted.
        long oldTimestamp = getTimestamp();

        // Equal values are written again; only strictly older ones are refused, which keeps the
        // stored value non-decreasing.
        if (newTimestamp >= oldTimestamp) {
            addOrUpdateTimestamp(newTimestamp);
        } else {
            String errorMessage =
                    String.format(
                            "Tried to add timestamp older than previous timestamp. "
                                    + "Previous: %d, New: %d",
                            oldTimestamp, newTimestamp);
            Log.w(TAG, errorMessage);
        }
    }

    /** Get the most recent timestamp for the given artifact. */
    public long getTimestamp() {
        // A single key is used, so every artifact shares one timestamp in a given file.
        return mSharedPreferences.getLong(ARTIFACT_TIMESTAMP_KEY, TIMESTAMP_FETCH_FAILED);
    }

    /** Add or update the given timestamp with the given artifact key. */
    private void addOrUpdateTimestamp(long newTimestamp) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(ARTIFACT_TIMESTAMP_KEY, newTimestamp);
        // commit writes synchronously and reports the outcome; on failure only a log is written
        // and the previous value remains.
        boolean saveSucceeded = editor.commit();

        if (!saveSucceeded) {
            Log.e(TAG, "Failed to update artifact timestamp.");
        }
    }
}
