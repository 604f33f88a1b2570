package amazon.speech.davs.genericdavsclient;

/**
 * Version of the Davs protocol.
 */
public enum DavsVersion {
    /** First version of the protocol. */
    V1,

    /** Second version of the protocol. */
    V2
}
