package amazon.speech.davs.davcservice;

/**
 * Used when an artifact updates is performed asynchronously and provides the
 * mechanism to response with the appropriate message.
 */
public interface DavsCallback {
    /**
     * Response to client when there's a successful request.
     *
     * @param artifactPath     - path string containing the location of the new artifact
     * @param artifactChecksum - string containing md5 checksum of artifact
     */
    void onSuccess(String artifactPath, String artifactChecksum);

    /**
     * Response to client when there's an error in the response
     *
     * @param errorCode
     */
    void onError(int errorCode);
}
