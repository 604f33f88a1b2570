package amazon.speech.davs.genericdavsserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The artifact writer can be used to write an artifact to the file system, given an InputStream and a target
 * location on the file system.
 */
public class ArtifactWriter {
  /**
   * The buffer size used to iterate-over and copy the artifact contents from an InputStream to an OutputStream.
   */
  private static final int BUFFER_SIZE_BYTES = 1024;

  /**
   * Target location on the file system for the artifact.
   */
  private File mArtifactFile;

  /**
   * Instantiates a new Artifact Writer.
   *
   * @param artifactFile The target file system location you wish to write the artifact contents to.
   */
  public ArtifactWriter(final File artifactFile) {
    if (null == artifactFile) {
      throw new IllegalArgumentException("artifactFile cannot be null");
    } else {
      mArtifactFile = artifactFile;
    }
  }

  /**
   * Writes the artifact at the specified {@code InputStream} to the file system location defined at construction.
   *
   * @param artifactStream The {@code InputStream} that contains a copy of the artifact contents.
   *
   * @return The Download result containing the file the artifact contents were written to.
   *
   * @throws IOException Thrown if there is an error reading the artifact {@code InputStream} and writing to
   *                     {@code FileOutputStream}.
   */
  public DownloadResult writeArtifact(final InputStream artifactStream) throws IOException {
    if (null == artifactStream) {
      throw new IllegalArgumentException("artifactStream cannot be null");
    }

    // FileOutputStream does not create missing directories, so the parent path is made first.
    if (!mArtifactFile.getParentFile().exists()) {
      mArtifactFile.getParentFile().mkdirs();
    }

    if (!mArtifactFile.exists()) {
      mArtifactFile.createNewFile();
    }

    // FileOutputStream truncates an existing file, so earlier contents are replaced, not appended
    // to. try-with-resources closes the stream even when the copy fails.
    try (final OutputStream fileStream = createOutputStream()) {
      writeStream(artifactStream, fileStream);
    }

    return new DownloadResult(mArtifactFile);
  }

  /**
   * Writes the artifact {@code InputStream} to the artifact {@code OutputStream}.
   *
   * @param inputStream The artifact {@code InputStream}.
   * @param outputStream The artifact {@code OutputStream}.
   *
   * @throws IOException Thrown if there is an error reading the artifact {@code InputStream} and writing to
   *                     {@code FileOutputStream}.
   */
  void writeStream(final InputStream inputStream, final OutputStream outputStream) throws IOException {
    if (null == inputStream) {
      throw new IllegalArgumentException("inputStream cannot be null");
    }

    if (null == outputStream) {
      throw new IllegalArgumentException("outputStream cannot be null");
    }

    // read may return fewer than 1024 bytes, so only the first bytesRead bytes of each pass are
    // written.
    byte[] buffer = new byte[BUFFER_SIZE_BYTES];
    int bytesRead;

    // -1 marks the end of the input. The input stream is never closed here and stays owned by the
    // caller.
    while ((bytesRead = inputStream.read(buffer)) != -1) {
      outputStream.write(buffer, 0, bytesRead);
    }

    // This closes the caller's output stream. The second close from writeArtifact's
    // try-with-resources has no effect on a closed stream.
    outputStream.close();
  }

  /**
   * Factory method responsible for instantiating the the artifact {@code OutputStream} for writing contents to the
   * filesystem location defined by this class.
   *
   * @return the artifact file output stream.
   * @throws IOException if there is an I/O error creating the {@code OutputStream}.
   */
  OutputStream createOutputStream() throws IOException {
    // Package-private so a subclass can supply a different stream in place of the file.
    return new FileOutputStream(mArtifactFile);
  }
}
