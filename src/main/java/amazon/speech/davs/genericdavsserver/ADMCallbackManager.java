/*
 * Tracks which artifact and client callback each pending download id belongs to, and turns the
 * download manager's completion notice into one client callback plus one metrics record.
 * addCallbackAndArtifact must store an id before onDownloadComplete arrives for it; a completion
 * for an id that was never stored is logged, its file is deleted and no client hears of it. Both
 * methods share the concurrent map, so registering and completing can happen on different threads.
 * A handled entry is removed at the end of onDownloadComplete.
 */
package amazon.speech.davs.genericdavsserver;

import amazon.speech.davs.genericdavsclient.IDavsDownloadCallback;
import amazon.speech.davs.genericdavsclient.ResponseCode;
import amazon.speech.davs.genericdavsclient.Util;
import amazon.speech.davs.genericdavsclient.VendableArtifact;
import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import android.app.DownloadManager;
import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;

import com.amazon.android.app.IAmazonDownloadManager;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class ADMCallbackManager {
    private static final String TAG =  DebugUtil.getTag(DebugUtil.Module.DAVS, ADMCallbackManager.class);

    private final ConcurrentHashMap<Long, CallbackInfo> mCallbackInfoMap;
    private final SharedAssetStorageWrapper mSharedAssetStorageWrapper;
    private final MetricsManager mMetricsManager;

    // singleton
    private static ADMCallbackManager sInstance;

    /**
     * Synchronized so that two first callers cannot each build an instance; the context is used
     * only on the first call, and the context passed on any later call is ignored.
     */
    public static synchronized ADMCallbackManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ADMCallbackManager(
                    new ConcurrentHashMap<Long, CallbackInfo>(),
                    new SharedAssetStorageWrapper(context),
                    new MetricsManager(context));
        }

        return sInstance;
    }

    /**
     * Package-private so the map, storage wrapper and metrics manager can be supplied directly
     * instead of being built from a context.
     */
    ADMCallbackManager(ConcurrentHashMap<Long, CallbackInfo> callbackInfoMap,
                       SharedAssetStorageWrapper sharedAssetStorageWrapper,
                       MetricsManager metricsManager) {
        Util.nullCheck(callbackInfoMap, "callbackInfoMap");
        Util.nullCheck(sharedAssetStorageWrapper, "sharedAssetStorageWrapper");
        Util.nullCheck(metricsManager, "metricsManager");

        this.mCallbackInfoMap = callbackInfoMap;
        this.mSharedAssetStorageWrapper = sharedAssetStorageWrapper;
        this.mMetricsManager = metricsManager;
    }

    /**
     * Adds a callback and its VendableArtifact for the given download ID to the map
     *
     * @param downloadId          The download id with which to store the callback
     * @param vendableArtifact    The VendableArtifact being downloaded
     * @param downloadCallback    The callback to store
     * @param startTimeMillis When the call for the download started on proxy side
     *
     * @throws IllegalArgumentException If vendableArtifact or downloadCallback is null
     */
    public void addCallbackAndArtifact(final long downloadId,
                                       final VendableArtifact vendableArtifact,
                                       final IDavsDownloadCallback downloadCallback,
                                       final long startTimeMillis) {
        Util.nullCheck(vendableArtifact, "VendableArtifact");
        Util.nullCheck(downloadCallback, "downloadCallback");

        // put replaces any earlier entry with the same id, so a second registration for an id
        // drops the first callback, which is then never called.
        mCallbackInfoMap.put(
                downloadId,
                new CallbackInfo(vendableArtifact, downloadCallback, startTimeMillis));
    }

    /**
     * Handles notification of download completion from ADM
     *
     * @param downloadId The id of the downloaded VendableArtifact
     * @param downloadStatus The status for the download call.
     * @param fileLocation   The location of the download, in case of success.
     *                       Can be null.
     *
     * @throws IllegalArgumentException If downloadStatus is null
     */
    public void onDownloadComplete(final long downloadId,
                                   final IAmazonDownloadManager.IDownloadStatus downloadStatus,
                                   final File fileLocation) {
        Util.nullCheck(downloadStatus, "status");

        Log.i(TAG, "onDownloadComplete id[" + downloadId
                + "] destinationFile: [" + fileLocation + "]");

        final CallbackInfo callbackInfo = mCallbackInfoMap.get(downloadId);
        // The downloaded file is deleted because no client callback exists to take ownership of
        // it.
        if (null == callbackInfo) {
            Log.w(TAG, "Unknown artifact id [" + downloadId + "] - Will not callback to client");
            if (null != fileLocation) {
                fileLocation.delete();
            }
            return;
        }

        // The latency uses SystemClock.uptimeMillis, so the stored start time must come from the
        // same clock; for example, a start of 10000 and a current uptime of 12500 give 2500 ms.
        final long downloadLatency = SystemClock.uptimeMillis()
                - callbackInfo.getStartTime();

        final VendableArtifact vendableArtifact = callbackInfo.getVendableArtifact();
        final IDavsDownloadCallback downloadCallback = callbackInfo.getDownloadCallback();

        // The status reports the HTTP code as a long, and it is narrowed here to the int that
        // metrics and ResponseCode use.
        final int httpResponseCode = (int) downloadStatus.getHttpResponseCode();

        final int statusInt = downloadStatus.getTranslatedStatus();
        // Only STATUS_SUCCESSFUL counts as success; every other translated status takes the
        // failure branch.
        if (statusInt == DownloadManager.STATUS_SUCCESSFUL) {
            // Sanity checks
            Util.nullCheck(fileLocation, "destinationFile");
            // Runs before the client is given the file path.
            mSharedAssetStorageWrapper.forceFixFilePermissions();

            try {
                downloadCallback.onArtifactDownloaded(
                        vendableArtifact,
                        fileLocation.getAbsolutePath());
            } catch (final RemoteException remoteException) {
                Log.e(TAG, "Could not call onArtifactDownloaded", remoteException);

                // The file is deleted because the client never received its path, yet the metric
                // below still records SUCCESS.
                fileLocation.delete();
            }

            mMetricsManager.recordDownloadResult(
                    vendableArtifact, ResponseCode.SUCCESS, httpResponseCode, downloadLatency);
        } else {
            Log.w(TAG, "Download failed: id [" + downloadId
                    + "] reason [" + downloadStatus.getReason() + "]");

            // The failure code is mapped from the HTTP code, not from the reason that is logged
            // above.
            final ResponseCode responseCode = ResponseCode.valueOf(httpResponseCode);

            try {
                downloadCallback.onFailure(responseCode.code());
            } catch (final RemoteException remoteException) {
                Log.e(TAG, "Could not call onFailure", remoteException);
            }

            if (null != fileLocation) {
                fileLocation.delete();
            }

            mMetricsManager.recordDownloadResult(
                    vendableArtifact, responseCode, httpResponseCode, downloadLatency);
        }

        // Runs last on both branches, so an exception thrown earlier, such as a null file on
        // success, leaves the entry in the map.
        mCallbackInfoMap.remove(downloadId);
    }
}
