/*
 * Wraps the ArtifactUpdateRunnable constructor in an instance method, passing every argument
 * through unchanged.
 */
package amazon.speech.davs.artifactupdater;

import amazon.speech.davs.davsclient.DavsClient;

import android.content.Context;

public class ArtifactUpdateRunnableFactory {
    public ArtifactUpdateRunnableFactory() {
    }

    public ArtifactUpdateRunnable createArtifactUpdateRunnable(SynchronizedRunnableParamsHolder runnableParamsHolder,
            DavsClient davsClient, ArtifactUpdateRunnableListener runnableListener, Context context) {
        // Each call builds a new runnable, and with it a new MetricsManager.
        return new ArtifactUpdateRunnable(runnableParamsHolder, davsClient, runnableListener, context);
    }
}
