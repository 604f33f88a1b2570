package amazon.speech.davs.davsclient;

import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Constructs an ArtifactWriter Object and destination file for input URL
 */

public class ArtifactWriterFactory {

    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS, ArtifactWriterFactory.class);
    private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.DAVS);
    static final String DAVS_ARTIFACT_PATH = "/artifact";
    static final File ROOT = Environment.getExternalStorageDirectory();

    /**
     * According to url and type, create an artifact file and pass it to a new ArtifactWriter
     *
     * @param url
     * @param type - String key value of artifact
     * @return
     */
    public ArtifactWriter getArtifactWriter(String url, String type) {
        if (url == null) {
            throw new IllegalArgumentException("downloadUrl cannot be null");
        } else if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }

        // Only the last path segment of the URL becomes the file name, stored under a folder named
        // by type.
        String fileName = extractFilenameFromUrl(url);
        File file = createArtifactFile(fileName, type);
        ArtifactWriter artifactWriter = new ArtifactWriter(file);

        return artifactWriter;
    }

    /**
     * create folder structure in storage card according to type, plus the fileName for the file
     *
     * @param fileName
     * @param type
     * @return
     */
    File createArtifactFile(String fileName, String type) {
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        } else if (fileName == null) {
            throw new IllegalArgumentException("fileName cannot be null");
        } else if (type.isEmpty()) {
            throw new IllegalArgumentException("type cannot be empty");
        } else if (fileName.isEmpty()) {
            throw new IllegalArgumentException("fileName cannot be empty");
        }

        // With ROOT "/sdcard", type "wakeword_model" and file "m.bin", the path is
        // "/sdcard//artifact/wakeword_model/m.bin". The doubled separator is harmless and
        // disappears when the path is canonicalized.
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(ROOT.getAbsolutePath());
        pathBuilder.append(File.separator);
        pathBuilder.append(DAVS_ARTIFACT_PATH);
        // baseDir is taken before type and fileName are appended, so the containment check below
        // is against the artifact folder itself.
        File baseDir = new File(pathBuilder.toString());
        pathBuilder.append(File.separator);
        pathBuilder.append(type);
        pathBuilder.append(File.separator);
        pathBuilder.append(fileName);

        File artifactFile = new File(pathBuilder.toString());
        // Rejects a type or file name that leads out of the artifact folder, e.g. a type of
        // "../x".
        if (!isInsideDirectory(baseDir, artifactFile)) {
            throw new IllegalArgumentException("type and fileName must resolve inside the artifact folder");
        }

        return artifactFile;
    }

    /**
     * Checks that the given file resolves to a location below the given directory
     *
     * @param dir
     * @param file
     * @return true if file lies inside dir
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // Canonical paths resolve ".." and symlinks. The trailing separator keeps a sibling
            // such as "/sdcard/artifactX" from passing as inside "/sdcard/artifact".
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            // If the paths cannot be resolved, the file is treated as outside, so the caller
            // rejects it.
            return false;
        }
    }

    /**
     * Extracts the filename from the URL string
     *
     * @param url
     * @return filename
     */
    String extractFilenameFromUrl(String url) {
        if (url == null) {
            throw new IllegalArgumentException("URL cannot be null");
        }

        String fileNameFromUrl;

        // The last '/' ahead of the query is taken; a URL with none is rejected. A path ending
        // in '/' yields an empty name, which createArtifactFile then rejects.
        int startIndex = url.split("\\?", 2)[0].lastIndexOf('/');
        if (startIndex < 0) {
            throw new IllegalArgumentException("Could not parse filename from url");
        }

        fileNameFromUrl = url.substring(startIndex + 1);

        int endIndex = fileNameFromUrl.indexOf('?');

        if (endIndex < 0) {
            Log.w(TAG, "No Query Parameters are present in URL");
        } else { // Remove the query parameter from filename
            fileNameFromUrl = fileNameFromUrl.substring(0, endIndex);
        }

        return fileNameFromUrl;
    }
}
