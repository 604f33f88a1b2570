package amazon.speech.davs.genericdavsserver;

import amazon.speech.davs.genericdavsclient.IDavsDownloadCallback;
import amazon.speech.davs.genericdavsclient.Util;
import amazon.speech.davs.genericdavsclient.VendableArtifact;

/**
 * This class stores a callback and other callback-specific data
 * (VendableArtifact and the start time of the callback).
 */
public class CallbackInfo {
    /**
     * All fields are fixed at construction. The artifact and the callback are checked as non-null,
     * so the getters never return null.
     */
    private final IDavsDownloadCallback mDownloadCallback;
    /**
     * The clock is whatever the caller used. DavsRequestExecutor passes
     * SystemClock.uptimeMillis(), so elapsed times must be computed against that same clock.
     */
    private final long mStartTime;
    private final VendableArtifact mArtifact;

    /**
     * The constructor for initializing a new CallbackInfo object.
     *
     * @param   artifact The VendableArtifact for this request.
     * @param   downloadCallback The callback used for notifying the client of
     *                           download success or failure
     * @param   startTime The start time for logging metrics
     */
    public CallbackInfo(final VendableArtifact artifact,
                        final IDavsDownloadCallback downloadCallback,
                        final long startTime) {
        Util.nullCheck(artifact, "VendableArtifact");
        Util.nullCheck(downloadCallback, "downloadCallback");
        mDownloadCallback = downloadCallback;
        mStartTime = startTime;
        mArtifact = artifact;
    }

    /**
     * @return  the {@link VendableArtifact} associated with this callback
     */
    public VendableArtifact getVendableArtifact() {
        return mArtifact;
    }

    /**
     * @return  the {@link IDavsDownloadCallback} associated with this callback
     */
    public IDavsDownloadCallback getDownloadCallback() {
        return mDownloadCallback;
    }

    /**
     * @return  the start time for this callback
     */
    public long getStartTime() {
        return mStartTime;
    }
}
