package amazon.speech.davs.artifactupdater;

import amazon.speech.davs.davsclient.DavsResponse;

/**
 * ArtifactUpdateRunnable calls onExecutionFinished once per run, even after a failure, passing
 * null when no DAVS response was obtained.
 */
public interface ArtifactUpdateRunnableListener {

    /**
     * Called when the runnable starts executing the network request / response part of the
     * fingerprint update.
     */
    void onExecutionStarted();

    /**
     * Called when the runnable finishes executing.
     *
     * @param fingerprintUpdateResult The result of the fingerprint update network request / response process.
     */
    void onExecutionFinished(DavsResponse fingerprintUpdateResult);
}
