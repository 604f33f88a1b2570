/*
 * Creates a new ArtifactDownloader for every server call and artifact writer passed in.
 */
package amazon.speech.davs.genericdavsserver;

public class ArtifactDownloaderFactory {
    public ArtifactDownloader getArtifactDownloader(ServerCall serverCall, ArtifactWriter artifactWriter){
        return new ArtifactDownloader(serverCall,artifactWriter);
    }
}
