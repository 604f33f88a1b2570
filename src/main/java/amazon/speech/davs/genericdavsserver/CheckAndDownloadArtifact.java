package amazon.speech.davs.genericdavsserver;

import amazon.speech.davs.genericdavsclient.ArtifactRequest;
import amazon.speech.davs.genericdavsclient.DavsResult;
import amazon.speech.davs.genericdavsclient.IDavsCacheCheckCallback;
import amazon.speech.davs.genericdavsclient.IDavsDownloadCallback;
import amazon.speech.davs.genericdavsclient.Util;
import amazon.speech.davs.genericdavsclient.VendableArtifact;
import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;

import com.amazon.android.os.SharedAssetStorage;

/**
 * This class holds methods that are related to checking and downloading an artifact.
 */
public class CheckAndDownloadArtifact {

    /*
    ****************************************************************************
    * Data Members
    ****************************************************************************
    */
    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS,
            CheckAndDownloadArtifact.class);
    private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.DAVS);

    private static final boolean SHOULD_DOWNLOAD = true;
    private static final boolean DO_NOT_DOWNLOAD = false;

    private final Context mContext;
    private final DavsRequestExecutor mRequestExecutor;
    private final MetricsManager mMetricsManager;

    /*
    ****************************************************************************
    * Public API
    ****************************************************************************
    */

    /**
     * The constructor for the CheckAndDownloadArtifact class.
     *
     * @param   context The Android application context
     */
    public CheckAndDownloadArtifact(final Context context) {
        // Artifacts are stored under the shared asset storage's secured directory. That directory
        // becomes the root that ArtifactWriterFactory confines every artifact path to.
        this(context, new DavsRequestExecutor(context,
                SharedAssetStorage.getSecuredStorageDirectory(context).getAbsolutePath()),
                new MetricsManager(context));
    }

    /**
     * Takes the collaborators directly. All three must be non-null.
     */
    CheckAndDownloadArtifact(final Context context,
                             final DavsRequestExecutor requestExecutor,
                             final MetricsManager metricsManager) {
        Util.nullCheck(context, "context");
        Util.nullCheck(requestExecutor, "requestExecutor");
        Util.nullCheck(metricsManager, "metricsManager");

        mContext = context;
        mRequestExecutor = requestExecutor;
        mMetricsManager = metricsManager;
    }

    /**
     * Create whatever helpers are needed to verify if an artifact is pre-loaded
     * on the device.
     *
     * @param   artifactRequest describing an artifact that isn't loaded yet.
     * @return  The result of this DAVs request. If the request was successful,
     *          the {@link DavsResult} contains a {@link VendableArtifact}
     */
    public DavsResult checkArtifact(final ArtifactRequest artifactRequest) {
        // The request is recorded before the check runs, so it is counted even if the check
        // throws.
        mMetricsManager.recordCheckRequest(artifactRequest);
        // Elapsed time uses the monotonic uptime clock, so changes to the wall clock cannot make
        // it negative.
        long startTime = SystemClock.uptimeMillis();
        DavsResult result = mRequestExecutor.checkArtifact(artifactRequest);
        long elapsedTime = SystemClock.uptimeMillis() - startTime;
        mMetricsManager.recordCheckResult(artifactRequest, result.getResponseCode(),
                result.getUnderlyingHttpStatus(), elapsedTime);
        return result;
    }

    /**
     * Ask the client process if it's okay to start the download
     *
     * @param   artifactResult describing an artifact that should be downloaded
     * @param   downloadCallback that responds back to the client.
     * @param   additionalStorageRequired A negative value means the client is only asked when
     *                                    the request asks to check before downloading
     * @return  false if the client was asked and declined, true all other times.
     */
    boolean okToDownload(final VendableArtifact artifactResult,
                         final IDavsCacheCheckCallback downloadCallback,
                         final long additionalStorageRequired) throws RemoteException {
        boolean download = SHOULD_DOWNLOAD;
        // By default the client is asked. Only an explicit "should_check_before_download" option
        // changes that. Boolean.valueOf treats anything other than "true" (any case) as false.
        boolean shouldCheckBeforeDownload = true;

        ArtifactRequest request = artifactResult.getArtifactRequest();
        if (request.getArtifactOptions().get("should_check_before_download") != null) {
            shouldCheckBeforeDownload = Boolean.valueOf(
                    (String) request.getArtifactOptions().get("should_check_before_download"));
        }

        // The client is asked if the flag is set or if additional storage is required
        if (shouldCheckBeforeDownload || additionalStorageRequired >= 0) {
            // A value of 0, which downloadArtifact passes when there is enough space, still
            // satisfies >= 0, so the client is asked in that case as well. Only a negative value
            // defers to the flag.
            if (!downloadCallback.checkIfOkToDownload(artifactResult, additionalStorageRequired)) {
                Log.i(TAG, "no new download needed for " + request.getArtifactKey());
                download = DO_NOT_DOWNLOAD;

                // After the client declines, the artifact size is compared with a fresh reading of
                // free space. If the artifact still does not fit, the low-memory condition is
                // recorded.
                if (artifactResult.getTotalSize() -
                        Util.getAvailableInternalMemorySize() >= 0) {
                    Log.i(TAG, "Garbage collection failed to clear enough memory");
                    mMetricsManager.recordLowMemoryAfterClientCall(
                            Util.getAvailableInternalMemorySize());
                }
            }
        }
        return download;
    }

    /**
     * Creates a request to ADM to download a specific file.
     *
     * @param   artifactResult describing an artifact that should be downloaded
     * @param   downloadCallback that responds back to the client.
     * @param   downloadCheckCallback asked whether the download should go ahead
     * @param   downloadPriority the priority of the downloaded file. A priority of 0 is the highest
     *                          and greater values equal lower priorities.
     */
    public void downloadArtifact(final VendableArtifact artifactResult,
                                 final IDavsDownloadCallback downloadCallback,
                                 final IDavsCacheCheckCallback downloadCheckCallback,
                                 final int downloadPriority) {

        // Stays 0 when there is enough space. Otherwise it holds the shortfall in bytes: a total
        // of 500 MB with 200 MB free gives 300 MB.
        long additionalStorageRequired = 0;
        if (!Util.enoughSpaceOnDisk(artifactResult.getTotalSize())) {
            additionalStorageRequired = artifactResult.getTotalSize() -
                    Util.getAvailableInternalMemorySize();

            // Record the low memory condition
            mMetricsManager.recordLowMemory(Util.getAvailableInternalMemorySize());
        }

        try {
            if (okToDownload(artifactResult, downloadCheckCallback, additionalStorageRequired)) {
                // The download metric is recorded only after the executor call returns, so a
                // download that throws while being queued is not counted.
                mRequestExecutor.downloadArtifact(artifactResult, downloadCallback,
                        downloadPriority);
                mMetricsManager.recordDownloadRequest(artifactResult);
            } else {
                Log.i(TAG, "downloadArtifact : Client Process cancelled download");
            }
        } catch (RemoteException ex) {
            Log.e(TAG, "downloadArtifact : download check callback failed : " + ex);
        }
    }
}
