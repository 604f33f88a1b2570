package amazon.speech.davs.artifactupdater;

import amazon.speech.davs.artifactupdater.IArtifactUpdateListener;

/**
 * DavsClientService's binder for fingerprint database updates.
 */
interface IArtifactUpdaterClient {
    void registerArtifact(in List<String> engineCompatabilityIds, String wakewordName, String checksum,
            int maxFingerprintCount, String wakewordLocale, IArtifactUpdateListener artifactUpdateListener);
}
