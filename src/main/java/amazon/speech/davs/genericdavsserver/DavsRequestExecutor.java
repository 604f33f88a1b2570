/*
 * Checks artifact requests against DAVS and downloads the artifacts it returns. checkArtifact
 * builds a V2 URL through DavsUriBuilder, makes an authenticated server call and turns the
 * response into a DavsResult that holds either a VendableArtifact or an error code. The artifact's
 * S3 URL then drives one of two downloads. The blocking variant streams the file through an
 * ArtifactWriter and checks its size. The queued variant hands the transfer to the Amazon download
 * manager and registers the client callback with ADMCallbackManager under the returned download
 * id. Both download variants are synchronized on this instance and resolve the target file through
 * the same ArtifactWriterFactory.
 */
package amazon.speech.davs.genericdavsserver;

import amazon.speech.davs.genericdavsclient.ArtifactRequest;
import amazon.speech.davs.genericdavsclient.DavsResult;
import amazon.speech.davs.genericdavsclient.IDavsDownloadCallback;
import amazon.speech.davs.genericdavsclient.ResponseCode;
import amazon.speech.davs.genericdavsclient.Util;
import amazon.speech.davs.genericdavsclient.VendableArtifact;
import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.os.SystemClock;

import com.amazon.android.app.IAmazonDownloadManager;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

/**
 * This class sends {@link ArtifactRequest} checks to DAVS and downloads the
 * resulting artifacts.
 */
public class DavsRequestExecutor {
    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS,
            DavsRequestExecutor.class);
    private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.DAVS);

    /**
     * Every collaborator is fixed at construction. Tests supply their own through the
     * package-private constructor, and the public one builds the defaults.
     */
    private final ServerCallFactory mServerCallFactory;
    private final ArtifactDownloaderFactory mArtifactDownloaderFactory;
    private final ArtifactWriterFactory mArtifactWriterFactory;
    private final DavsUriBuilder mDavsUriBuilder;
    private final SharedAssetStorageWrapper mSharedAssetStorageWrapper;
    private final ADMCallbackManager mADMCallbackManager;
    private final IAmazonDownloadManager mAmazonDownloadManager;

    /**
     * rootArtifactPath becomes the root of the ArtifactWriterFactory, which runs its own
     * empty-string check on it. The download manager is looked up as the "amazon_download" system
     * service and cast to IAmazonDownloadManager.
     */
    public DavsRequestExecutor(final Context context, String rootArtifactPath) {
        this(new ServerCallFactory(context), new ArtifactDownloaderFactory(),
                new ArtifactWriterFactory(rootArtifactPath), new DavsUriBuilder(),
                new SharedAssetStorageWrapper(context), ADMCallbackManager.getInstance(context),
                (IAmazonDownloadManager) context.getSystemService("amazon_download"));
    }

    DavsRequestExecutor(final ServerCallFactory serverCallFactory,
                        final ArtifactDownloaderFactory downloaderFactory,
                        final ArtifactWriterFactory artifactWriterFactory,
                        final DavsUriBuilder davsUriBuilder,
                        final SharedAssetStorageWrapper sharedAssetStorageWrapper,
                        final ADMCallbackManager admCallbackManager,
                        final IAmazonDownloadManager amazonDownloadManager) {
        // Each dependency goes through Util.nullCheck before any field is assigned.
        Util.nullCheck(serverCallFactory, "serverCallFactory");
        Util.nullCheck(downloaderFactory, "downloaderFactory");
        Util.nullCheck(artifactWriterFactory, "artifactWriterFactory");
        Util.nullCheck(davsUriBuilder, "davsUriBuilder");
        Util.nullCheck(sharedAssetStorageWrapper, "sharedAssetStorageWrapper");
        Util.nullCheck(admCallbackManager, "admCallbackManager");
        Util.nullCheck(amazonDownloadManager, "amazonDownloadManager");


        mServerCallFactory = serverCallFactory;
        mArtifactDownloaderFactory = downloaderFactory;
        mArtifactWriterFactory = artifactWriterFactory;
        mDavsUriBuilder = davsUriBuilder;
        mSharedAssetStorageWrapper = sharedAssetStorageWrapper;
        mADMCallbackManager = admCallbackManager;
        mAmazonDownloadManager = amazonDownloadManager;
    }

    /**
     * Checks if the request is valid for the DAVS service.
     *
     * @param   request The request
     * @return  A {@link DavsResult} representing the result of this check.
     */
    public DavsResult checkArtifact(final ArtifactRequest request) {
        Util.nullCheck(request, "request");
        String davsUrl;
        try {
            // Only JSONException is turned into ILLEGAL_ARGUMENT here. The
            // IllegalArgumentException that buildDavsUri throws for any DAVS version other than V2
            // is not caught and reaches the caller.
            davsUrl = mDavsUriBuilder.buildDavsUri(request);
        } catch (JSONException exception) {
            Log.e(TAG, "checkArtifact Failed", exception);
            return new DavsResult(ResponseCode.ILLEGAL_ARGUMENT);
        }

        if (DEBUG) Log.d(TAG, "Checking from url: " + davsUrl);
        // The DAVS metadata call is authenticated, while the later S3 download uses an
        // unauthenticated call.
        ServerCall davsServerCall = mServerCallFactory.getAuthenticatedServerCall(davsUrl);
        ServerResponse davsServerResponse = davsServerCall.execute();

        if (!davsServerResponse.isSuccessful()) {
            // On a failed response the body is never read, and the result carries only the
            // underlying HTTP status.
            return new DavsResult(davsServerResponse.getUnderlyingHttpStatus());
        }
        String jsonResponse;
        try {
            jsonResponse = davsServerResponse.getBodyString();
        } catch (IOException exception) {
            Log.e(TAG, "checkArtifact Failed", exception);
            // A body read failure is reported as CONNECTION_FAILED, while a body that fails to
            // parse into a VendableArtifact becomes OTHER.
            return new DavsResult(ResponseCode.CONNECTION_FAILED);
        }
        try {
            VendableArtifact artifact = VendableArtifact.fromJson(request, jsonResponse);
            return new DavsResult(artifact);
        } catch (JSONException e) {
            Log.e(TAG, "checkArtifact Failed", e);
            return new DavsResult(ResponseCode.OTHER);
        }
    }


    /**
     * Download the given {@link VendableArtifact} from the DAVS service.
     *
     * @param   artifact The {@link VendableArtifact} to download.
     * @return  A DownloadResult representing the result of the request
     */
    public synchronized DownloadResult downloadArtifact(final VendableArtifact artifact)
            throws RemoteException {
        Util.nullCheck(artifact, "artifact");

        // The S3 URL is both the download source and the origin of the file name. For example,
        // ".../en.bin?sig=x" with type "model" gives the file root/model/en.bin. The writer
        // factory throws IllegalArgumentException if the resolved path leaves the root.
        String downloadUrl = artifact.getS3Url();
        String artifactType = artifact.getArtifactRequest().getArtifactType();
        ServerCall downloadCall = mServerCallFactory.getUnauthenticatedServerCall(downloadUrl);
        ArtifactWriter artifactWriter = mArtifactWriterFactory.getArtifactWriter(
                downloadUrl, artifactType);

        ArtifactDownloader downloader = mArtifactDownloaderFactory.getArtifactDownloader(
                downloadCall, artifactWriter);

        DownloadResult result = downloader.execute();

        // A failed download passes its own response code through. A missing file or a size
        // mismatch both map to OTHER. For example, with totalSize 1000 and a 998-byte file, the
        // partial file is deleted before OTHER is returned.
        if (!result.isSuccessful()) {
            return new DownloadResult(result.getResponseCode());
        } else if (result.getArtifactFile() == null) {
            Log.e(TAG, "downloadArtifact Failed, file == null");
            return new DownloadResult(ResponseCode.OTHER);
        } else if (result.getArtifactFile().length() != artifact.getTotalSize()) {
            Log.e(TAG, "downloadArtifact Failed, size not matching.");
            result.getArtifactFile().delete();
            return new DownloadResult(ResponseCode.OTHER);
        }
        return result;
    }


    /**
     * Initiates a download of the given {@link VendableArtifact} from the DAVS service.
     *
     * @param   artifact The {@link VendableArtifact} to download.
     * @param   downloadCallback       A callback used to notify the user of the result.
     * @param   priority The priority of the downloaded file. A priority of 0 is the highest and
     *                   greater values equal lower priorities.
     */
    public synchronized void downloadArtifact(final VendableArtifact artifact,
                                              final IDavsDownloadCallback downloadCallback,
                                              final int priority) {
        Util.nullCheck(artifact, "VendableArtifact");
        Util.nullCheck(downloadCallback, "downloadCallback");

        String downloadUrl = artifact.getS3Url();
        String artifactType = artifact.getArtifactRequest().getArtifactType();
        // The file path is resolved the same way as in the blocking download, so both variants
        // target the same location for a given artifact.
        String fileName = mArtifactWriterFactory.extractFilenameFromUrl(downloadUrl);
        File artifactFile = mArtifactWriterFactory.createArtifactFile(fileName, artifactType);

        File parent = artifactFile.getParentFile();
        // The type directory is created before the download manager is given a destination inside
        // it. The result of mkdirs is not checked.
        if (!parent.exists()) {
            parent.mkdirs();
        }
        mSharedAssetStorageWrapper.forceFixFilePermissions();
        // The destination is passed as a file URI built from the resolved artifact file.
        Uri artifactUri = Uri.parse(artifactFile.toURI().toString());
        // The priority is set through setType, where 0 is the highest priority.
        IAmazonDownloadManager.ARequest request =
                mAmazonDownloadManager.createRequest(Uri.parse(downloadUrl))
                .setRequestFlags(128L)
                .setDestinationUri(artifactUri)
                .setType(priority);

        // The callback is registered only after enqueue has returned an id, because
        // ADMCallbackManager keys callbacks by that id. The uptime start time is stored with it so
        // that completion metrics can measure the elapsed time.
        long downloadId = mAmazonDownloadManager.enqueue(request);
        mADMCallbackManager.addCallbackAndArtifact(downloadId, artifact, downloadCallback,
                SystemClock.uptimeMillis());
    }
}
