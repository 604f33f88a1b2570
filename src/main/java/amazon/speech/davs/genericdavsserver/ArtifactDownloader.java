package amazon.speech.davs.genericdavsserver;

import amazon.speech.davs.genericdavsclient.ResponseCode;
import amazon.speech.davs.genericdavsclient.Util;
import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads an Artifact
 */
public class ArtifactDownloader {
    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS,
            ArtifactDownloader.class);

    private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.DAVS);

    private ServerCall mServerCall;
    private ArtifactWriter mArtifactWriter;

    /**
     * @param serverCall callWrapper for server call
     * @param artifactWriter writes artifact if downloadCallResult is successful
     * @throws IllegalArgumentException if either arg is null
     */
    public ArtifactDownloader(final ServerCall serverCall,
            final ArtifactWriter artifactWriter){
        if(serverCall == null){
            throw new IllegalArgumentException("serverCall cannot be null");
        }

        if(artifactWriter == null){
            throw new IllegalArgumentException("artifactWriter cannot be null");
        }

        this.mServerCall = serverCall;
        this.mArtifactWriter = artifactWriter;
    }

    /**
     * Download the artifact
     * @return {@link DownloadResult} result of download
     */
    public DownloadResult execute() {
        // Results are checked in order: failed call, unknown length, disk space, then writing the
        // body.
        final ServerResponse response = mServerCall.execute();

        if(!response.isSuccessful()){//call unsuccessful regardless of HTTP status

            return new DownloadResult(response.getResponseCode());
        }

        final long contentLength = response.getContentLength();

        // Without a length the disk space cannot be checked, so the download is refused as OTHER.
        if(contentLength == -1){    // content length unknown or could not be determined

            return new DownloadResult(ResponseCode.OTHER);

        } else {    // content length can be determined -> write Body stream to file

            // Space is checked against the declared length before any byte is written.
            if(!Util.enoughSpaceOnDisk(contentLength)){

                return new DownloadResult(ResponseCode.NO_SPACE_AVAILABLE);

            } else {

                // try-with-resources closes the body stream after writing, whether the write
                // succeeds or throws.
                try (InputStream artifactStream = response.getBodyStream()) {
                    return mArtifactWriter.writeArtifact(artifactStream);
                } catch(IOException ioException) {
                    // An IOException from reading or closing maps to OTHER instead of propagating.
                    Log.e(TAG, "ArtifactDownloader failed", ioException);

                    return new DownloadResult(ResponseCode.OTHER);
                }
            }
        }
    }
}
