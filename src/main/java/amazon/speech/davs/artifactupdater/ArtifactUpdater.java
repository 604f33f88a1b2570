package amazon.speech.davs.artifactupdater;

import amazon.speech.davs.davsclient.Util;

import android.content.Context;

import java.util.List;

/**
 * Binder interface used to update {@link
 * amazon.speech.davs.artifactupdater.FingerprintDatabaseArtifact}s. Provides {@link
 * #registerArtifact} to the consumer for specifying a {@link
 * amazon.speech.davs.artifactupdater.FingerprintDatabaseArtifact}. Calling {@link
 * #registerArtifact} will attempt to update the artifact and notify the consumer when done.
 */
public class ArtifactUpdater extends IArtifactUpdaterClient.Stub {
    private ArtifactUpdateManager mArtifactUpdateManager;
    private Context mContext;

    /** Creates fully constructed {@link ArtifactUpdater} and {@link ArtifactUpdateManager}. */
    public ArtifactUpdater(Context context) {

        // The manager is built from the same context passed to this updater.
        this(context, new ArtifactUpdateManager(context));
    }

    /** Constructs an instance of {@link ArtifactUpdater} with the given manager. */
    ArtifactUpdater(Context context, ArtifactUpdateManager artifactUpdateManager) {
        Util.nullCheck(context, "context");
        Util.nullCheck(artifactUpdateManager, "manager");
        mContext = context;
        mArtifactUpdateManager = artifactUpdateManager;
    }

    /**
     * Called through aidl. Will enforce permissions and then pass the
     * parameters onto {@link #registerArtifactInternal}
     */
    @Override
    public void registerArtifact(List<String> engineCompatabilityIds, String wakewordName, String checksum,
            int maxFingerprintCount, String wakewordLocale, IArtifactUpdateListener artifactUpdateListener) {

        // Runs first, so a caller without the permission gets a SecurityException before any
        // argument is validated or any update task is started.
        enforcePermisson();
        registerArtifactInternal(engineCompatabilityIds, wakewordName, checksum, maxFingerprintCount,
                wakewordLocale, artifactUpdateListener);
    }

    /**
     * Creates a {@link FingerprintDatabaseArtifact} and request {@link ArtifactUpdateManager} to
     * start a download for that artifact.
     *
     * @param artifactUpdateListener Callback to notify when the update completes
     */
    void registerArtifactInternal(List<String> engineCompatabilityIds, String wakewordName, String checksum,
            int maxFingerprintCount, String wakewordLocale, IArtifactUpdateListener artifactUpdateListener) {

        Util.nullCheck(engineCompatabilityIds, "engineCompatabilityIds");
        Util.nullCheck(wakewordName, "wakewordName");
        Util.nullCheck(checksum, "artifactChecksum");
        Util.nullCheck(wakewordLocale, "wakewordLocale");

        // Rejected before the artifact is built, so no update task is ever started without a
        // callback to deliver the result to.
        if (artifactUpdateListener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }
        FingerprintDatabaseArtifact fingerprintDatabaseArtifact =
                new FingerprintDatabaseArtifact(engineCompatabilityIds, wakewordName, checksum, maxFingerprintCount,
                        wakewordLocale);
        mArtifactUpdateManager.startOrModifyArtifactUpdateTask(fingerprintDatabaseArtifact, artifactUpdateListener);
    }

    /**
     * Check if the caller has been granted the permission
     * amazon.speech.permission.UPDATE_ARTIFACTS, and throw a {@link SecurityException} if it has
     * not.
     */
    protected void enforcePermisson() {
        // Passes when either the binder caller or this process holds the permission; outside a
        // binder call only this process is checked.
        mContext.enforceCallingOrSelfPermission(
                "amazon.speech.permission.UPDATE_ARTIFACTS",
                "DavsClient communication requires specific pemission.");
    }
}
