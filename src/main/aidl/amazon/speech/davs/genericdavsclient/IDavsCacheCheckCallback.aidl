package amazon.speech.davs.genericdavsclient;

import amazon.speech.davs.genericdavsclient.VendableArtifact;

/**
 * Asks the client whether a vended artifact should be downloaded.
 */
interface IDavsCacheCheckCallback {
    /**
     * @param downloadSize_bytes the bytes that must be freed first, 0 when there is room
     */
    boolean checkIfOkToDownload(in VendableArtifact vendableArtifact, long downloadSize_bytes);

    void onFailure(int errorCode);
}
