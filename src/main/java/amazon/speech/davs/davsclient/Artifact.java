package amazon.speech.davs.davsclient;

import java.io.File;

/**
 * Artifact class used to hold information about downloaded DAVS artifact
 */

public class Artifact {
    private File artifactFile;
    private String checksum;

    /**
     * Constructor for Artifact class
     *
     * @param artifactFile - file of artifact
     * @param checksum - md5 checksum string of artifact
     */
    public Artifact(File artifactFile, String checksum) {

        // Both values are required, so getPath and getChecksum never return null.
        if (artifactFile == null) {
            throw new IllegalArgumentException("Artifact Path cannot be null");
        }

        if (checksum == null) {
            throw new IllegalArgumentException("Checksum cannot be null");
        }

        this.artifactFile = artifactFile;
        this.checksum = checksum;
    }

    /**
     * @return artifact path
     */
    public String getPath() {
        return artifactFile.getAbsolutePath();
    }

    /**
     * @return artifact checksum
     */
    public String getChecksum() {
        return checksum;
    }

    /**
     * @return artifact file
     */
    public File getArtifactFile() {
        return artifactFile;
    }

    /**
     * Provide an external checksum to compare against the current artifact
     *
     * @param expectedChecksum
     * @return True if the provided string matched the artifact checksum, False otherwise.
     */
    public boolean verifyChecksum(String expectedChecksum) {

        // A null argument throws rather than returning false.
        if (expectedChecksum == null) {
            throw new IllegalArgumentException("expectedChecksum cannot be null");
        }
        // The comparison ignores case, so "ABC1" matches "abc1". Hex digests in either case
        // compare equal.
        return expectedChecksum.compareToIgnoreCase(this.checksum) == 0;
    }
}
