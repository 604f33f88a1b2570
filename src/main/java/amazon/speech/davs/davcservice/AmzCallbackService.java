package amazon.speech.davs.davcservice;

import amazon.speech.davs.genericdavsserver.ADMCallbackManager;

import android.net.Uri;
import android.os.Bundle;

import com.amazon.android.app.IAmazonDownloadManager;
import com.amazon.android.app.IAmzCallbackService;

import java.io.File;
import java.util.Map;

/**
 * This is a callback service which will receive ADM callbacks of
 * download completion and forward to the Generic Davs Server.
 */
public class AmzCallbackService extends IAmzCallbackService {

    /**
     * Converts the download manager's path string to a File and hands the result to
     * ADMCallbackManager. A null path is forwarded as a null file, so the manager still receives
     * the status.
     */
    @Override
    public void onDownloadComplete(final long reqId, final String appSpecificId,
                                   final IAmazonDownloadManager.IDownloadStatus status,
                                   final String path, final long totalBytes) {
        File tempFile = null;

        if (null != path) {
            tempFile = new File(Uri.parse(path).getPath());
        }

        ADMCallbackManager.getInstance(this)
                .onDownloadComplete(reqId, status, tempFile);
    }

    /**
     * onDownloadComplete is invoked when a request has finished downloading. The request may have downloaded
     * successfully, failed to download or been cancelled.
     *
     * @param reqId       The tracking ID assigned to the download request by the ADM
     * @param appId       The caller provided ID for the request.
     * @param status      Indicator on how the download ended.
     * @param path        The local file system path of the downloaded file.
     * @param totalBytes  The total number of bytes downloaded.
     * @param customExtras Additional customer configured parameters of type Bundle to add optional functionality
     */
    public void onDownloadComplete(final long reqId, final String appId,
                                   final IAmazonDownloadManager.IDownloadStatus status,
                                   final String path, final long totalBytes, Bundle customExtras) {
        // customExtras is dropped; handling is the same as the five-argument callback.
        onDownloadComplete(reqId, appId, status, path, totalBytes);
    }

    /**
     * onHeadersAvailable() is invoked when headers for a request have become available(for example response
     * headers).
     *
     * @param reqId   A tracking ID assigned to the download request by the ADM.
     * @param appId   The caller provided ID for the request.
     * @param hdrs    The headers returned or set for this request.
     * @hide
     */
    public void onHeadersAvailable(final long reqId, final String appId, final Map<String, String> hdrs) {
        // Do nothing.
    }

    /**
     * @hide
     */
    public IAmazonDownloadManager.IOnDemandRequestUpdate getUpdatedRequest(long requestID, String appID) {
        // Always returns null.
        return null;
    }
}
