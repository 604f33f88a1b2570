/*
 * Result of a DAVS check in one of three forms. It holds either an artifact with SUCCESS and that
 * code, or a ResponseCode with its own code, or a raw HTTP status named through
 * ResponseCode.valueOf. Only the artifact form is successful, and getVendableArtifact throws for
 * the other two.
 */
package amazon.speech.davs.genericdavsclient;

/**
 * The result of a DAVS check: a {@link VendableArtifact} on success, else the response code, with
 * the HTTP status that lay under it.
 */
public class DavsResult {
    private final ResponseCode mResponseCode;
    private final int mUnderlyingHttpStatus;
    private final VendableArtifact mVendableArtifact;

    public DavsResult(VendableArtifact vendableArtifact) {
        mVendableArtifact = Util.nullCheck(vendableArtifact, "vendableArtifact");
        mResponseCode = ResponseCode.SUCCESS;
        // The status here is SUCCESS's code, not a value read from an HTTP response.
        mUnderlyingHttpStatus = ResponseCode.SUCCESS.code();
    }

    public DavsResult(ResponseCode responseCode) {
        mResponseCode = Util.nullCheck(responseCode, "responseCode");
        // DavsResult(ResponseCode.SUCCESS) gives a SUCCESS code but no artifact, so isSuccessful
        // returns false for it.
        mUnderlyingHttpStatus = responseCode.code();
        mVendableArtifact = null;
    }

    /**
     * @param underlyingHttpStatus the status of a failed call; ResponseCode.valueOf names it
     */
    public DavsResult(int underlyingHttpStatus) {
        // Whatever code the status maps to, this form holds no artifact, so isSuccessful stays
        // false.
        mResponseCode = ResponseCode.valueOf(underlyingHttpStatus);
        mUnderlyingHttpStatus = underlyingHttpStatus;
        mVendableArtifact = null;
    }

    public boolean isSuccessful() {
        // Both parts are needed: a SUCCESS code alone, from the other constructors, does not
        // count.
        return mResponseCode == ResponseCode.SUCCESS && mVendableArtifact != null;
    }

    /**
     * @throws IllegalArgumentException when the result holds no artifact
     */
    public VendableArtifact getVendableArtifact() {
        if (mVendableArtifact == null) {
            throw new IllegalArgumentException("cannot obtain null vendable artifact");
        }
        return mVendableArtifact;
    }

    public ResponseCode getResponseCode() {
        return mResponseCode;
    }

    public int getUnderlyingHttpStatus() {
        return mUnderlyingHttpStatus;
    }
}
