package amazon.speech.davs.artifactupdater;

/**
 * Told when a registered artifact has been updated.
 */
interface IArtifactUpdateListener {
    void onArtifactUpdated(String type, String path, String wakewordName, String wakewordLocale);
}
