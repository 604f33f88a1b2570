/*
 * Holds the latest artifact and client listener as a pair. setParams replaces both together and
 * getParams reads both together, with each method locking on the holder so a reader never sees one
 * new value beside one old value.
 */
package amazon.speech.davs.artifactupdater;

import amazon.speech.davs.davsclient.Util;

import android.util.Pair;

public class SynchronizedRunnableParamsHolder {
    private FingerprintDatabaseArtifact mFingerprintDatabaseArtifact;
    private IArtifactUpdateListener mArtifactUpdateListener;

    public SynchronizedRunnableParamsHolder() {
    }

    public synchronized void setParams(FingerprintDatabaseArtifact fingerprintDatabaseArtifact,
            IArtifactUpdateListener artifactUpdateListener) {
        // A later call overwrites an earlier one; only the most recent pair is kept.
        Util.nullCheck(fingerprintDatabaseArtifact, "artifact");
        if (null == artifactUpdateListener) {
            throw new IllegalArgumentException("listener cannot be null.");
        }
        this.mFingerprintDatabaseArtifact = fingerprintDatabaseArtifact;
        this.mArtifactUpdateListener = artifactUpdateListener;
    }

    public synchronized Pair<FingerprintDatabaseArtifact, IArtifactUpdateListener> getParams() {
        return new Pair<>(this.mFingerprintDatabaseArtifact, this.mArtifactUpdateListener);
    }
}
