package amazon.speech.davs.genericdavsclient;

import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Artifact extractor class used to extract the tar artifact into a specified target directory.
 * At present only files compressed with "tar.gz" are supported.
 */
public class ArtifactExtractor {
    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS, ArtifactExtractor.class);
    private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.DAVS);
    private static final int BUFFER_SIZE_BYTES = 0x400;

    /**
     * Extract a specific file e.g "*.tar.gz" file into an outputDirectory.
     *
     * @param artifactTarFile File Object of the tar file e.g "*.tar.gz" format.
     * @param outputDir Target directory to extract the file to.
     * @throws java.io.IOException
     *          if fails to open input artifact gunzipped file.
     *          if fails to open output artifact.
     * @return String : absolute path of the output directory.
     */
    public String extractArtifact(File artifactTarFile, File outputDir) throws IOException {
        Util.nullCheck(artifactTarFile, "artifactTarFile");
        Util.nullCheck(outputDir, "outputDir");
        if (DEBUG) {
            Log.d(TAG, "extractArtifact: [" + artifactTarFile.getAbsolutePath() + "] to [" + outputDir.getAbsolutePath() + "]");
        }

        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        // The canonical form resolves ".." and symbolic links. This lets the containment check
        // below compare like with like, so an entry named "../x" resolves to a path outside the
        // directory.
        final String outputDirPath = outputDir.getCanonicalPath();

        try (TarArchiveInputStream artifactInputStream =
                     new TarArchiveInputStream(new GzipCompressorInputStream(
                             new FileInputStream(artifactTarFile)))) {

            TarArchiveEntry targetTarArchivedEntry;
            // Entries arrive in archive order. Each entry's data must be copied before
            // getNextEntry advances, because the tar stream only exposes the current entry's
            // bytes.
            while ((targetTarArchivedEntry = artifactInputStream.getNextEntry()) != null) {
                File outputFileObject = new File(outputDir, targetTarArchivedEntry.getName());
                // Reject entries that would be written outside of the output directory
                String entryPath = outputFileObject.getCanonicalPath();
                // The appended separator stops a sibling such as "out2" from passing as inside
                // "out". An entry that names the directory itself is allowed. Throwing aborts the
                // whole extraction, and entries already written stay on disk.
                if (!entryPath.equals(outputDirPath) && !entryPath.startsWith(outputDirPath + File.separator)) {
                    throw new IOException("Entry is outside of the output directory: "
                            + targetTarArchivedEntry.getName());
                }
                if (targetTarArchivedEntry.isDirectory()) {
                    outputFileObject.mkdirs();
                } else {
                    File parentFile = outputFileObject.getParentFile();
                    // Parent directories are created even when the archive has no directory entry
                    // for them.
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    try (OutputStream artifactOutputStream = new FileOutputStream(outputFileObject)) {
                        // The tar stream returns -1 at the end of the current entry, not the end
                        // of the archive, so this copies exactly one file. An existing file at the
                        // same path is overwritten.
                        writeStream(artifactInputStream, artifactOutputStream);
                    }
                }

            }

        }
        // Returns the absolute path, not the canonical path used for the containment check.
        return outputDir.getAbsolutePath();
    }

    /**
     * Copies in 1 KiB chunks until end of stream. It closes neither stream; the caller owns both.
     */
    void writeStream(InputStream artifactInputStream, OutputStream artifactOutputStream) throws IOException {
        Util.nullCheck(artifactInputStream, "inputStream");
        Util.nullCheck(artifactOutputStream, "outputStream");

        byte[] buf = new byte[BUFFER_SIZE_BYTES];
        int readLength;

        while ((readLength =  artifactInputStream.read(buf)) != -1) {
            artifactOutputStream.write(buf, 0, readLength);
        }

    }

}
