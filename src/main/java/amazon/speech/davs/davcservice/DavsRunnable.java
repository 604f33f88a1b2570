/*
 * Carries one artifact update to a worker thread: the constructor rejects any null argument, and
 * run calls the client's updateArtifact and reports the outcome through the callback.
 * Synchronizing on the client means runs that share one client update one at a time.
 */
package amazon.speech.davs.davcservice;

import amazon.speech.davs.davsclient.DavsClient;
import amazon.speech.davs.davsclient.DavsResponse;
import amazon.speech.davs.davsclient.DavsResult;

/**
 * This is a Runnable used to call DavsClient.updateArtifact
 * on another thread when the request is asynchronous.
 */
class DavsRunnable implements Runnable {
    private DavsClient client;
    private String url;
    private String type;
    private DavsCallback callback;

    /**
     * constructor for Runnable object
     *
     * @param client
     * @param url
     * @param type
     * @param callback
     */
    DavsRunnable(DavsClient client, String url, String type, DavsCallback callback) {
        if (client == null) {
            throw new IllegalArgumentException("DavsClient cannot be null");
        } else if ((url == null)) {
            throw new IllegalArgumentException("URL cannot be null");
        } else if (type == null) {
            throw new IllegalArgumentException("Artifact Type cannot be null");
        } else if (callback == null) {
            throw new IllegalArgumentException("DavsCallback cannot be null");
        }

        this.client = client;
        this.url = url;
        this.type = type;
        this.callback = callback;
    }

    /**
     * runs the DavsClient.updateArtifact
     */
    public void run() {
        // The lock is the client object itself, so threads started by DavsManager for the same
        // client wait for each other, and the callback runs while the lock is still held.
        synchronized (client) {
            DavsResult result = client.updateArtifact(url, type);

            if (result.isSuccessful()) {
                callback.onSuccess(result.getArtifactPath(), result.getArtifactChecksum());
            } else {
                // On failure only the numeric code of the DavsResponse reaches the callback.
                DavsResponse davsResponse = result.getDavsResponse();
                callback.onError(davsResponse.code());
            }
        }

    }
}
