/*
 * Downloads a device artifact in two steps: an authenticated GET returns a JSON download
 * directive, then an unauthenticated GET fetches the file it names and streams it to storage.
 * ServerCallFactory supplies both calls, and the writer and downloader factories supply the
 * objects for the second one. The outcome is a DavsResult carrying either the downloaded Artifact
 * or a DavsResponse code. When the directive includes a checksum, the downloaded file is verified
 * and deleted on mismatch. Factory wires the default collaborators from a Context.
 */
package amazon.speech.davs.davsclient;

import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DavsClient {
    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS, DavsClient.class);
    private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.DAVS);

    /**
     * JSON keys read from the authenticated response: the body must hold a downloadDirective
     * object whose url is required and whose artifactChecksum is optional.
     */
    private static final String DOWNLOAD_DIRECTIVE_KEY = "downloadDirective";
    private static final String CHECKSUM_KEY = "artifactChecksum";
    private static final String URL_KEY = "url";

    public static final String WW_MODEL_ARTIFACT = "wakeword_model";
    public static final String FINGERPRINTDB_ARTIFACT = "fingerprintDb";

    private final ServerCallFactory mServerCallFactory;
    private final ArtifactDownloaderFactory mArtifactDownloaderFactory;
    private final ArtifactWriterFactory mArtifactWriterFactory;

    public DavsClient(
            ServerCallFactory serverCallFactory,
            ArtifactDownloaderFactory artifactDownloaderFactory,
            ArtifactWriterFactory artifactWriterFactory) {
        if (serverCallFactory == null) {
            throw new IllegalArgumentException("serverCallFactory cannot be null");
        } else if (artifactDownloaderFactory == null) {
            throw new IllegalArgumentException("downloaderFactory cannot be null");
        } else if (artifactWriterFactory == null) {
            throw new IllegalArgumentException("artifactWriterFactory cannot be null");
        }

        mServerCallFactory = serverCallFactory;
        mArtifactDownloaderFactory = artifactDownloaderFactory;
        mArtifactWriterFactory = artifactWriterFactory;
    }

    /**
     * synchronized makes concurrent updates on one client instance run one at a time. The url is
     * logged before the null checks, so a null url is logged as "null" and then rejected.
     */
    public synchronized DavsResult updateArtifact(final String url, final String artifact) {
        if (DEBUG) {
            Log.d(TAG, "Updating from url: " + url);
        }

        if (url == null) {
            throw new IllegalArgumentException("url cannot be null");
        } else if (artifact == null) {
            throw new IllegalArgumentException("type cannot be null");
        }

        DavsResult result;

        // 1. Authenticated GET on url provided
        ServerCall davsServerCall = mServerCallFactory.getAuthenticatedServerCall(url);
        ServerResponse davsServerResponse = davsServerCall.execute();

        // A non-successful response skips the download entirely, and its own DavsResponse code is
        // passed through unchanged in the result.
        if (davsServerResponse.isSuccessful()) {
            String jsonResponse;
            try {
                jsonResponse = davsServerResponse.getBodyString();
            } catch (IOException ex) {
                Log.e(TAG, "updateArtifact Failed", ex);
                // A body that cannot be read is reported as CONNECTION_FAILED, the same code
                // ServerCall uses for network I/O errors.
                return new DavsResult(DavsResponse.CONNECTION_FAILED);
            }

            // 2. Get download URL and expected checksum from response
            String artifactUrl;
            String artifactChecksum;
            JSONObject directive;
            try {
                // getJSONObject and getString throw when a key is missing or has the wrong type,
                // so a directive without url yields OTHER. optString returns an empty string for a
                // missing checksum, which later skips verification.
                directive = new JSONObject(jsonResponse).getJSONObject(DOWNLOAD_DIRECTIVE_KEY);
                artifactUrl = directive.getString(URL_KEY);
                artifactChecksum = directive.optString(CHECKSUM_KEY);
            } catch (JSONException ex) {
                Log.e(TAG, "updateArtifact Failed", ex);
                return new DavsResult(DavsResponse.OTHER);
            }

            // 3. GET download URL -> Download and stream to file
            ServerCall artifactServerCall = mServerCallFactory.getUnauthenticatedServerCall(artifactUrl);
            // The writer is chosen from both the download URL and the artifact type, then handed
            // to the downloader, which streams the response into it.
            ArtifactWriter artifactWriter = mArtifactWriterFactory.getArtifactWriter(artifactUrl, artifact);
            ArtifactDownloader artifactDownloader = mArtifactDownloaderFactory.getArtifactDownloader(artifactServerCall, artifactWriter);
            result = artifactDownloader.execute();

            // 4. Verify checksum
            if (result.isSuccessful()) {
                Artifact downloaded = result.getArtifact();
                // Verification runs only when a checksum was supplied; a directive with url but no
                // artifactChecksum leaves the successful result unverified. On mismatch the file
                // is deleted. If the deletion fails the result is OTHER rather than
                // CHECKSUM_MISMATCH, so a caller seeing OTHER here cannot assume the mismatched
                // file is gone.
                if (!TextUtils.isEmpty(artifactChecksum) && !downloaded.verifyChecksum(artifactChecksum)) {
                    if (!downloaded.getArtifactFile().delete()) {
                        result = new DavsResult(DavsResponse.OTHER);
                    } else {
                        result = new DavsResult(DavsResponse.CHECKSUM_MISMATCH);
                    }
                }
            }
        } else {
            result = new DavsResult(davsServerResponse.getDavsResponse());
        }

        return result;
    }

    public static class Factory {
        /**
         * Builds a client with the default factories. The ServerCallFactory creates one
         * DavAuthenticationDelegate from the context and shares it across every call this client
         * makes.
         */
        public static DavsClient createDavsClient(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("context cannot be null");
            }

            ServerCallFactory serverCallFactory = new ServerCallFactory(context);
            ArtifactDownloaderFactory artifactDownloaderFactory = new ArtifactDownloaderFactory();
            ArtifactWriterFactory artifactWriterFactory = new ArtifactWriterFactory();

            return new DavsClient(serverCallFactory, artifactDownloaderFactory, artifactWriterFactory);
        }
    }
}
