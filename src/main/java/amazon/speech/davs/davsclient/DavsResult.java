/*
 * Holds the outcome of an update: either a downloaded Artifact, which implies SUCCESS, or a bare
 * DavsResponse with no artifact.
 */
package amazon.speech.davs.davsclient;

public class DavsResult {
    private DavsResponse response;
    private Artifact artifact;

    /**
     * The only constructor that sets an artifact. The getters below throw IllegalArgumentException
     * for any result built from a DavsResponse alone, including one built from SUCCESS.
     */
    public DavsResult(Artifact artifact) {
        if (artifact == null) {
            throw new IllegalArgumentException("Artifact cannot be null");
        }
        this.artifact = artifact;
        this.response = DavsResponse.SUCCESS;
    }

    public DavsResult(DavsResponse response) {
        if (response == null) {
            throw new IllegalArgumentException("DavsResponse cannot be null");
        }
        this.response = response;
    }

    /**
     * Compares against SUCCESS only, so UP_TO_DATE reports false here even though
     * DavsResponse.isErrorResponse treats it as non-error.
     */
    public boolean isSuccessful() {
        return response == DavsResponse.SUCCESS;
    }

    public String getArtifactPath() {
        if (artifact == null) {
            throw new IllegalArgumentException("cannot get path of null artifact");
        }
        return artifact.getPath();
    }

    public String getArtifactChecksum() {
        if (artifact == null) {
            throw new IllegalArgumentException("cannot get checksum of null artifact");
        }
        return artifact.getChecksum();
    }

    public DavsResponse getDavsResponse() {
        return response;
    }

    public Artifact getArtifact() {
        if (artifact == null) {
            throw new IllegalArgumentException("cannot obtain null artifact");
        }
        return artifact;
    }
}
