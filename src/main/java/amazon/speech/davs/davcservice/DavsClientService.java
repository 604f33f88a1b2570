package amazon.speech.davs.davcservice;

import amazon.speech.davs.artifactupdater.ArtifactUpdater;
import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Multiplexes incoming bind Intents to establish either an ArtifactUpdater or
 * DavsManager to a client.
 */
public class DavsClientService extends Service {
    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS, DavsClientService.class);
    private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.DAVS);

    private ArtifactUpdater mArtifactUpdater;
    private DavsManager mDavsManager;

    /**
     * onBind() is called when a component binds to this service and returns the appropriate
     * binder based on the intent that the component bound with.
     *
     * @param intent {@inheritDoc}
     * @return an ArtifactUpdater if the GET_ARTIFACT_UPDATER_SERVICE intent was used, otherwise
     * the DavsManager binder is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Any action other than GET_ARTIFACT_UPDATER_SERVICE, including a null action, receives
        // the DavsManager.
        if (DEBUG) {
            Log.d(TAG, "onBind(" + intent + ")");
        }

        String action = intent.getAction();

        IBinder returnBinder = null;

        if ("amazon.speech.intent.action.GET_ARTIFACT_UPDATER_SERVICE".equals(action)) {
            returnBinder = mArtifactUpdater;
        } else {
            returnBinder = mDavsManager;
        }

        return returnBinder;
    }

    /**
     * onCreate() initializes the ArtifactUpdater and DavsManager.
     */
    @Override
    public void onCreate() {
        if (DEBUG) {
            Log.d(TAG, "onCreate");
        }
        super.onCreate();

        // Both binders are built once per service instance and shared by every client that binds.
        mArtifactUpdater = new ArtifactUpdater(this);
        mDavsManager = new DavsManager(getApplicationContext());

        if (DEBUG) {
            Log.d(TAG, "onCreate succeed");
        }
    }

    /**
     * Releases the ArtifactUpdater and DavsManager.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the references so the binders are released once the service is gone.
        mDavsManager = null;
        mArtifactUpdater = null;
    }

    /**
     * This is a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG) {
            Log.d(TAG, "onStartCommand: " + intent);
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return Service.START_STICKY;
    }
}
