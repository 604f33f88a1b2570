/*
 * Names three requests: register, deregister, or a single download.
 */
package amazon.speech.davs.genericdavsclient;

/**
 * The changes a client can make to the artifacts the DAVS service cares for.
 */
public enum DavsArtifactAction {
    ARTIFACT_REGISTER,
    ARTIFACT_DEREGISTER,
    DOWNLOAD_ONCE
}
