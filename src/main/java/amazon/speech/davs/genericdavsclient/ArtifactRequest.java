/*
 * Parcelable value describing one DAVS request. All five fields are required and checked with
 * Util.nullCheck, which throws IllegalArgumentException. The parcel holds type, key, dictionary,
 * options and the version's name in that order, and the parcel constructor reads them back in the
 * same order, so changing one side without the other breaks unparcelling. The getters return the
 * Bundles themselves, so changes by callers reach the request.
 */
package amazon.speech.davs.genericdavsclient;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a client asks DAVS for: the artifact's type and key, the dictionary of filters that select
 * it, the options that steer its handling (e.g. "should_download_immediately", "current_ttl",
 * "should_check_before_download", as text) and the DAVS protocol version.
 */
public class ArtifactRequest implements Parcelable {
    private final String mArtifactType;
    private final String mArtifactKey;
    private final Bundle mArtifactDictionary;
    private final Bundle mArtifactOptions;
    private final DavsVersion mDavsVersion;

    public ArtifactRequest(String artifactType, String artifactKey, Bundle artifactDictionary,
                           Bundle artifactOptions, DavsVersion davsVersion) {
        // nullCheck returns its argument, so the check and the assignment happen in one step.
        mArtifactType = Util.nullCheck(artifactType, "artifactType");
        mArtifactKey = Util.nullCheck(artifactKey, "artifactKey");
        mArtifactDictionary = Util.nullCheck(artifactDictionary, "artifactDictionary");
        mArtifactOptions = Util.nullCheck(artifactOptions, "artifactOptions");
        mDavsVersion = Util.nullCheck(davsVersion, "davsVersion");
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    ArtifactRequest(Parcel in) {
        // Bundles are read with this class's loader so Parcelable values inside them can be
        // unmarshalled. A missing version string makes DavsVersion.valueOf throw
        // NullPointerException, and an unknown name throws IllegalArgumentException.
        this(in.readString(), in.readString(), in.readBundle(ArtifactRequest.class.getClassLoader()),
                in.readBundle(ArtifactRequest.class.getClassLoader()), DavsVersion.valueOf(in.readString()));
    }

    public String getArtifactType() {
        return mArtifactType;
    }

    public String getArtifactKey() {
        return mArtifactKey;
    }

    public Bundle getArtifactDictionary() {
        return mArtifactDictionary;
    }

    public Bundle getArtifactOptions() {
        return mArtifactOptions;
    }

    public DavsVersion getDavsVersion() {
        return mDavsVersion;
    }

    @Override
    public int describeContents() {
        // 0 because the request holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mArtifactType);
        out.writeString(mArtifactKey);
        out.writeBundle(mArtifactDictionary);
        out.writeBundle(mArtifactOptions);
        // The version travels by name, not ordinal, so reordering its constants keeps old parcels
        // readable but renaming one does not.
        out.writeString(mDavsVersion.name());
    }

    public static final Parcelable.Creator<ArtifactRequest> CREATOR = new Parcelable.Creator<ArtifactRequest>() {
        @Override
        public ArtifactRequest createFromParcel(Parcel in) {
            return new ArtifactRequest(in);
        }

        @Override
        public ArtifactRequest[] newArray(int size) {
            return new ArtifactRequest[size];
        }
    };
}
