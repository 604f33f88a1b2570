/*
 * Immutable description of a registered fingerprint database. The constructor passes the four
 * reference arguments to Util.nullCheck but accepts any int as the fingerprint limit, including 0
 * or a negative value. getType gives DavsClient.FINGERPRINTDB_ARTIFACT for every instance.
 */
package amazon.speech.davs.artifactupdater;

import amazon.speech.davs.davsclient.DavsClient;
import amazon.speech.davs.davsclient.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The fingerprint database a client registered for updates: the engines it must suit, the
 * wakeword and locale it is for, the checksum of the copy the client has and how many
 * fingerprints it may hold.
 */
public class FingerprintDatabaseArtifact {
    private final List<String> mEngineCompatabilityIds;
    private final String mWakewordName;
    private final String mChecksum;
    private final int mMaxFingerprintCount;
    private final String mWakewordLocale;

    public FingerprintDatabaseArtifact(List<String> engineCompatabilityIds, String wakewordName, String checksum,
            int maxFingerprintCount, String wakewordLocale) {
        Util.nullCheck(engineCompatabilityIds, "engineCompatabilityIds");
        Util.nullCheck(wakewordName, "wakewordName");
        Util.nullCheck(checksum, "checksum");
        Util.nullCheck(wakewordLocale, "wakewordLocale");
        // Copied, so later changes to the caller's list do not reach this object. The getter
        // returns this copy itself, not a further copy.
        mEngineCompatabilityIds = new ArrayList<>(engineCompatabilityIds);
        mWakewordName = wakewordName;
        mChecksum = checksum;
        mMaxFingerprintCount = maxFingerprintCount;
        mWakewordLocale = wakewordLocale;
    }

    public List<String> getEngineCompatabilityIds() {
        return mEngineCompatabilityIds;
    }

    public String getWakewordName() {
        return mWakewordName;
    }

    public String getChecksum() {
        return mChecksum;
    }

    public int getMaxFingerprintCount() {
        return mMaxFingerprintCount;
    }

    public String getWakewordLocale() {
        return mWakewordLocale;
    }

    /**
     * Constant for every instance; it does not depend on the wakeword or locale.
     */
    public String getType() {
        return DavsClient.FINGERPRINTDB_ARTIFACT;
    }
}
