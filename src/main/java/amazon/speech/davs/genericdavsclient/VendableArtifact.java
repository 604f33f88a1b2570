package amazon.speech.davs.genericdavsclient;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a {@link VendableArtifact} that has been vended by the
 * server. This contains information needed by the client to retrieve
 * the {@link VendableArtifact} from S3.
 */
public class VendableArtifact implements Parcelable {
    private final String mIdentifier;
    private final String mS3Url;
    private final long mTotalSizeBytes;
    // duration (s) for which the VendableArtifact and/or associated files generated from it will exist
    private long mArtifactTtl;
    // seconds since epoch when URL from which can be downloaded for VendableArtifact is no longer valid
    private long mUrlExpriryEpoch;
    private long mCurrentSizeBytes;

    static final String ARTIFACT_IDENTIFIER_KEY = "artifactIdentifier";
    static final String S3_URL_KEY = "downloadUrl";
    static final String URL_EXPIRY_TIME_KEY = "urlExpiryEpoch";
    static final String ARTIFACT_SIZE_KEY = "artifactSize";
    static final String ARTIFACT_TTL_KEY = "artifactTimeToLive";
    static final public long SIZE_FALLBACK = 0;
    static final public long EPOCH_FALLBACK = 0;


    // where did the vendableArtifact come from
    private final ArtifactRequest mArtifactRequest;

    /**
     * Only DAVS V2 responses are parsed; any other version throws IllegalArgumentException. A null
     * request or json is rejected before any parsing.
     */
    public static VendableArtifact fromJson(final ArtifactRequest request,
                                            final String json) throws JSONException{
        Util.nullCheck(request, "request");
        Util.nullCheck(json, "json");

        switch(request.getDavsVersion()){
            case V2:{
                return fromV2Json(request, json);
            }
            default:{
                final String errorMessage = "Cannot support DAVS Version: " + request.getDavsVersion();
                throw new IllegalArgumentException(errorMessage);
            }
        }
    }

    /**
     * The identifier and downloadUrl keys are required, and getString throws JSONException if
     * either is absent. TTL, URL expiry and size are optional and default to 0, so a response
     * without a size yields a total of 0.
     */
    private static VendableArtifact fromV2Json(final ArtifactRequest request,
                                               final String json) throws JSONException {

        final JSONObject jsonObject = new JSONObject(json);

        return new VendableArtifact(
                request,
                jsonObject.getString(ARTIFACT_IDENTIFIER_KEY),
                jsonObject.getString(S3_URL_KEY),
                jsonObject.optLong(ARTIFACT_TTL_KEY, EPOCH_FALLBACK),
                jsonObject.optLong(URL_EXPIRY_TIME_KEY, EPOCH_FALLBACK),
                jsonObject.optLong(ARTIFACT_SIZE_KEY, SIZE_FALLBACK));
    }

    /**
     * Starts the current size at 0, which always passes the range check in setCurrentSize.
     */
    VendableArtifact(ArtifactRequest artifactRequest,
                     String identifier,
                     String s3Url,
                     long artifactTtl,
                     long urlExpriryEpoch,
                     long totalSizeBytes){
        this(artifactRequest, identifier, s3Url, artifactTtl, urlExpriryEpoch, totalSizeBytes, 0);
    }

    /**
     * Reads must follow the exact order used in writeToParcel. The request comes first because its
     * own writeToParcel writes it first.
     */
    VendableArtifact(Parcel in){
        this.mArtifactRequest = new ArtifactRequest(in);
        this.mIdentifier = in.readString();
        this.mS3Url = in.readString();
        this.mTotalSizeBytes = in.readLong();
        this.mArtifactTtl = in.readLong();
        this.mUrlExpriryEpoch = in.readLong();
        this.mCurrentSizeBytes = in.readLong();
    }

    VendableArtifact(ArtifactRequest artifactRequest,
                     String identifier,
                     String s3Url,
                     long artifactTtl,
                     long urlExpriryEpoch,
                     long totalSizeBytes,
                     long currentSizeBytes){
        Util.nullCheck(artifactRequest, "artifactRequest");
        Util.nullCheck(identifier, "identifier");
        Util.nullCheck(s3Url, "s3Url");

        this.mArtifactRequest = artifactRequest;
        this.mIdentifier = identifier;
        this.mS3Url = s3Url;
        this.mArtifactTtl = artifactTtl;
        this.mUrlExpriryEpoch = urlExpriryEpoch;
        this.mTotalSizeBytes = totalSizeBytes;

        // Runs after mTotalSizeBytes is assigned, because the range check compares against it.
        setCurrentSize(currentSizeBytes);
    }

    public ArtifactRequest getArtifactRequest(){
        return mArtifactRequest;
    }

    public String getIdentifier(){
        return mIdentifier;
    }

    public String getS3Url(){
        return mS3Url;
    }

    /**
     * @return The Ttl (s) of the VendableArtifact and/or associated files generated from it
     */
    public long getArtifactTtl() { return mArtifactTtl; }

    /**
     * @return The seconds since epoch when URL from which can be downloaded for VendableArtifact
     *         will no longer valid
     */
    public long getUrlExpiryEpoch() { return mUrlExpriryEpoch; }

    /**
     * @return The total size in bytes for the VendableArtifact. Otherwise
     * set to zero.
     */
    public long getTotalSize(){
        return mTotalSizeBytes;
    }

    /**
     * @return The current size in bytes for the given VendableArtifact. If not
     * set to a value, then this will return zero. This may not match the sizes
     * reported by {@link #getTotalSize()}.
     */
    public synchronized long getCurrentSize(){
        return mCurrentSizeBytes;
    }

    /**
     * Keeps 0 <= current <= total. For a total of 1000, the value 1000 is accepted and 1001 or -1
     * throw IllegalArgumentException. It is synchronized together with getCurrentSize and
     * writeToParcel.
     */
    synchronized void setCurrentSize(long currentSizeBytes) {
        if(currentSizeBytes < 0){
            throw new IllegalArgumentException("Cannot set current size to a negative value");
        }

        if(currentSizeBytes > mTotalSizeBytes){
            throw new IllegalArgumentException("Cannot set current size more than total size");
        }

        this.mCurrentSizeBytes = currentSizeBytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        mArtifactRequest.writeToParcel(out, flags);
        out.writeString(mIdentifier);
        out.writeString(mS3Url);
        out.writeLong(mTotalSizeBytes);
        out.writeLong(mArtifactTtl);
        out.writeLong(mUrlExpriryEpoch);
        out.writeLong(mCurrentSizeBytes);
    }

    public static final Parcelable.Creator<VendableArtifact> CREATOR = new Parcelable.Creator<VendableArtifact>() {

        @Override
        public VendableArtifact createFromParcel(final Parcel in) {
            return new VendableArtifact(in);
        }

        @Override
        public VendableArtifact[] newArray(final int size) {
            return new VendableArtifact[size];
        }
    };
}
