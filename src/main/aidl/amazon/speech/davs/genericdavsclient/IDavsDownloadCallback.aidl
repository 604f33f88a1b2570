package amazon.speech.davs.genericdavsclient;

import amazon.speech.davs.genericdavsclient.VendableArtifact;

/**
 * Tells the client how the download of its artifact goes.
 */
interface IDavsDownloadCallback {
    void onStart();

    void onProgressUpdate(int progress);

    void onArtifactDownloaded(in VendableArtifact vendableArtifact, String artifactPath);

    void onFailure(int errorCode);
}
