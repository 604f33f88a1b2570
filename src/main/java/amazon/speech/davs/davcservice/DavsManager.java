package amazon.speech.davs.davcservice;

import amazon.speech.davs.davsclient.DavsClient;

import android.content.Context;
import android.os.Binder;

/**
 * The DavsManager is the binder handed to service clients for artifact updates.
 */
public class DavsManager extends Binder {
    private Context mContext;
    private DavsClient mDavsClient;
    public static final String WW_MODEL_ARTIFACT = "wakeword_model";
    public static final String FINGERPRINTDB_ARTIFACT = "fingerprintDb";

    /**
     * Holds one DavsClient, shared by every update started through this manager.
     */
    public DavsManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        mContext = context;
        mDavsClient = DavsClient.Factory.createDavsClient(context);
    }

    /**
     * update an artifact asynchronously
     *
     * @param url      - String containing the download url
     * @param artifact - String id of artifact
     * @param callback - Object to execute the callback when complete
     */
    public void updateArtifactAsync(String url, String artifact, DavsCallback callback) {
        // Each call starts a new thread and returns at once. The callback runs on that thread.
        // DavsRunnable locks the shared client, so concurrent updates run one at a time.
        Thread davsThread = new Thread(new DavsRunnable(mDavsClient, url, artifact, callback));
        davsThread.start();
    }

}
