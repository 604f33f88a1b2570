package amazon.speech.davs.davsclient;

/**
 * Creates ArtifactDownloader instances
 */
public class ArtifactDownloaderFactory {
    /**
     * Constructs and returns an ArtifactDownloader instance with the passed in parameters.
     * @param serverCall the ServerCall to use when making the request
     * @param artifactWriter the ArtifactWriter to write the artifact
     * @return the ArtifactDownloader instance
     */
    public ArtifactDownloader getArtifactDownloader(ServerCall serverCall,
                                                    ArtifactWriter artifactWriter) {
        // Returns a new downloader on each call; the constructor rejects null arguments.
        return new ArtifactDownloader(serverCall, artifactWriter);
    }
}
