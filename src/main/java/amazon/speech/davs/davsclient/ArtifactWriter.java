package amazon.speech.davs.davsclient;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class used to write an InputStream to disk
 */
public class ArtifactWriter {

    private static final int BUFFER_SIZE_BYTES = 1024;
    private File mArtifactFile;

    /**
     * Constructor for ArtifactWriter
     */
    public ArtifactWriter(File artifactFile) {
        if (artifactFile == null) {
            throw new IllegalArgumentException("artifactFile cannot be null");
        }
        mArtifactFile = artifactFile;
    }

    /**
     * Write an InputStream to the file system and return an Artifact object on success.
     *
     * @param artifactStream - InputStream from response
     * @return Artifact destination on device's file system
     * @throws IOException
     */
    public Artifact writeArtifact(InputStream artifactStream) throws IOException {
        String artifactChecksum;

        if (artifactStream == null) {
            throw new IllegalArgumentException("artifactStream cannot be null");
        }

        // Missing parent folders are created. The results of mkdirs and createNewFile are not
        // checked; a failure surfaces as an IOException when the stream is opened.
        if (!mArtifactFile.getParentFile().exists()) {
            mArtifactFile.getParentFile().mkdirs();
        }

        if (!mArtifactFile.exists()) {
            mArtifactFile.createNewFile();
        }

        // FileOutputStream truncates the file, so an existing artifact at this path is
        // overwritten, not appended to.
        try (OutputStream outputStream = createOutputStream()) {
            writeStream(artifactStream, outputStream);
        }

        // The checksum is computed from the file after writing, so it reflects the bytes on disk.
        artifactChecksum = calculateFileChecksum(mArtifactFile);

        return new Artifact(mArtifactFile, artifactChecksum);
    }

    /**
     * Write the InputStream to OutputStream
     *
     * @param inputStream
     * @param outputStream
     * @throws IOException
     */
    void writeStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        if (inputStream == null) {
            throw new IllegalArgumentException("inputStream cannot be null");
        }

        if (outputStream == null) {
            throw new IllegalArgumentException("outputStream cannot be null");
        }

        // Copies in 1024-byte chunks. read may return fewer bytes than the buffer holds, so only
        // bytesRead bytes are written each time.
        byte[] buffer = new byte[BUFFER_SIZE_BYTES];
        int bytesRead;

        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        // The output stream is closed here, so the caller must not write to it after this returns.
        outputStream.close();
    }

    /**
     * Return an OutputStream to the Artifact file
     *
     * @return FileOutputStream
     * @throws IOException
     */
    OutputStream createOutputStream() throws IOException {
        return new FileOutputStream(mArtifactFile);
    }

    /**
     * Calculate the MD5 checksum of a given file
     *
     * @param artifactFile
     * @return hex encoded checksum of the file
     * @throws IOException
     */
    String calculateFileChecksum(File artifactFile) throws IOException {
        // Reads the whole file and returns its MD5 as lower-case hex.
        return Files.hash(artifactFile, Hashing.md5()).toString();
    }
}
