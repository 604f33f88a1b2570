/*
 * Holds the outcome of an artifact download: either a file, which is always paired with SUCCESS,
 * or a non-null response code with no file. Both file getters throw IllegalArgumentException on an
 * instance built from a response code, so callers check the result before asking for the file.
 */
package amazon.speech.davs.genericdavsserver;

import amazon.speech.davs.genericdavsclient.ResponseCode;
import amazon.speech.davs.genericdavsclient.Util;

import java.io.File;

public class DownloadResult {
    private final ResponseCode mResponseCode;
    private final File mArtifactFile;

    public DownloadResult(File artifactFile) {
        Util.nullCheck(artifactFile, "artifactFile");
        mArtifactFile = artifactFile;
        mResponseCode = ResponseCode.SUCCESS;
    }

    public DownloadResult(ResponseCode response) {
        Util.nullCheck(response, "response");
        mResponseCode = response;
        // No file exists in this case; getArtifactFile and getArtifactPath rely on this null to
        // decide whether to throw.
        mArtifactFile = null;
    }

    public boolean isSuccessful() {
        return mResponseCode == ResponseCode.SUCCESS;
    }

    public File getArtifactFile() {
        if (mArtifactFile == null) {
            throw new IllegalArgumentException("Cannot get path of null artifact");
        }
        return mArtifactFile;
    }

    public String getArtifactPath() {
        if (mArtifactFile == null) {
            throw new IllegalArgumentException("Cannot get path of null artifact");
        }
        // Returns the absolute form, so a relative file is resolved against the process working
        // directory.
        return mArtifactFile.getAbsolutePath();
    }

    public ResponseCode getResponseCode() {
        return mResponseCode;
    }
}
