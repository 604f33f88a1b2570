package amazon.speech.davs.davsclient;

import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * The ArtifactDownloader downloads a DAVS artifact to disk and returns an Artifact object containing information
 * about the artifact.
 */
public class ArtifactDownloader {
    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS, ArtifactDownloader.class);
    private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.DAVS);
    private ServerCall mServerCall;
    private ArtifactWriter mArtifactWriter;

    /**
     * Constructor for the ArtifactDownloader
     *
     * @param serverCall
     * @param artifactWriter
     */
    public ArtifactDownloader(ServerCall serverCall, ArtifactWriter artifactWriter) {
        if (serverCall == null) {
            throw new IllegalArgumentException("serverCall cannot be null");
        } else if (artifactWriter == null) {
            throw new IllegalArgumentException("artifactWriter cannot be null");
        }
        mServerCall = serverCall;
        mArtifactWriter = artifactWriter;
    }

    /**
     * Attempt to download the file from the server and provide a DavsResult with success or info on error
     *
     * @return DavsResult
     */
    public DavsResult execute() {
        DavsResult davsResult;
        // On an unsuccessful call, the server's DavsResponse is passed through unchanged.
        ServerResponse serverResponse = mServerCall.execute();

        if (!serverResponse.isSuccessful()) {
            DavsResponse davsResponse = serverResponse.getDavsResponse();
            davsResult = new DavsResult(davsResponse);
        } else {
            long contentLength = serverResponse.getContentLength();

            // -1 means the response gave no Content-Length, so free space cannot be checked.
            if (contentLength == -1l) {
                // A response without Content-Length is treated as an error
                davsResult = new DavsResult(DavsResponse.OTHER);
            } else if (!Util.enoughSpaceOnDisk(contentLength)) {
                davsResult = new DavsResult(DavsResponse.NO_SPACE_AVAILABLE);
            } else {
                // The body stream is closed on every path, including when writing fails. An
                // IOException becomes DavsResponse.OTHER rather than propagating.
                try (InputStream inputStream = serverResponse.getBodyStream()) {
                    Artifact artifact = mArtifactWriter.writeArtifact(inputStream);
                    davsResult = new DavsResult(artifact);
                } catch (IOException e) {
                    Log.e(TAG, "ArtifactDownloader failed", e);
                    davsResult = new DavsResult(DavsResponse.OTHER);
                }
            }
        }

        return davsResult;
    }
}
