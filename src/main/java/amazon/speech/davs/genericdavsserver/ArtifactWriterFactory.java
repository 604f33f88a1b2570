package amazon.speech.davs.genericdavsserver;

import amazon.speech.davs.genericdavsclient.Util;
import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * This class is responsible for creating {@link ArtifactWriter} objects.
 */
public class ArtifactWriterFactory {

    /*
    ****************************************************************************
    * Data members
    ****************************************************************************
    */
    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS,
            ArtifactWriterFactory.class);
    private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.DAVS);

    /**
     * Every file this factory hands out must resolve to a location strictly below this directory.
     */
    private final File mRootFile;

    
    /*
    ****************************************************************************
    * Lifecycle
    ****************************************************************************
    */
    
    /**
     * Initializes a factory for creating {@link ArtifactWriter} objects.
     *
     * @param rootPath The root path for storing data.
     */
    public ArtifactWriterFactory(final String rootPath) {
        // The root path must be non-empty. The File is only built here, so the directory is not
        // created and need not exist yet.
        Util.emptyStringCheck(rootPath, "rootPath");
        mRootFile = new File(rootPath);
    }

    /*
    ****************************************************************************
    * Public API
    ****************************************************************************
    */

    /**
     * Returns an {@link ArtifactWriter} that can be used
     * to write the data pointed to by the given URL into a File with the given
     * path.
     *
     * @param   downloadUrl The url to decode the filepath from
     * @param   type The type of the artifact
     * @return  an {@link ArtifactWriter} and the associate file
     */
    public ArtifactWriter getArtifactWriter(final String downloadUrl,
            final String type) {
        if (downloadUrl == null) {
            throw new IllegalArgumentException("downloadUrl cannot be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        // The name is taken from the last path segment of the URL, and the type becomes a
        // subdirectory of the root.
        String fileName = extractFilenameFromUrl(downloadUrl);
        File artifactFile = createArtifactFile(fileName, type);
        return new ArtifactWriter(artifactFile);
    }

    /**
     * Builds the artifact file with given file Name inside the directory of the given type.
     *
     * @param   fileName the name of the file
     * @param   type the type of the file
     * @return  the artifact file
     */
    public File createArtifactFile(final String fileName, final String type) {
        Util.emptyStringCheck(fileName, "fileName");
        Util.emptyStringCheck(type, "type");
        File typeDir = new File(mRootFile, type);
        File artifactFile = new File(typeDir, fileName);
        // Both checks compare canonical paths. A type or file name containing ".." or a separator,
        // or one that resolves through a symbolic link out of the tree, is rejected before any
        // file is touched.
        if (!isWithin(mRootFile, typeDir) || !isWithin(typeDir, artifactFile)) {
            throw new IllegalArgumentException("Artifact path is outside of the root path");
        }

        return artifactFile;
    }

    /**
     * Returns whether the given file resolves to a location below the given directory.
     */
    private static boolean isWithin(final File dir, final File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator stops a sibling sharing a prefix from matching. For root
            // "/data/a", the path "/data/ab/f" is not inside it. The directory itself also fails
            // the test, so an empty final name never passes.
            String prefix = dirPath.endsWith(File.separator) ? dirPath
                    : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved is reported with the same exception type as a path
            // outside the root.
            throw new IllegalArgumentException("Could not resolve artifact path", e);
        }
    }

    /**
     * Removes query parameters from the URL and then parses the filename.
     *
     * @param   url URL from which to parse the filename
     * @return  The filename obtained from the URL (without query parameters)
     */
    public String extractFilenameFromUrl(final String url) {
        if (url == null) {
            throw new IllegalArgumentException("URL cannot be null");
        }
        int slashIndex = url.split("\\?", 2)[0].lastIndexOf('/');
        if (slashIndex < 0) {
            throw new IllegalArgumentException("Could not parse filename from url");
        }
        String fileName = url.substring(slashIndex + 1);
        int questionMarkIndex = fileName.indexOf('?');
        if (questionMarkIndex < 0) {
            // With no query part, the whole tail is used as the name. The missing query is only
            // logged.
            Log.w(TAG, "No Query Parameters are present in URL");
        } else {
            fileName = fileName.substring(0, questionMarkIndex);
        }
        return fileName;
    }
}
