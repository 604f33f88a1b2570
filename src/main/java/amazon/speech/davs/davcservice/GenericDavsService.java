package amazon.speech.davs.davcservice;

import amazon.speech.davs.genericdavsserver.ArtifactHandlerServer;
import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

/**
 * Multiplexes incoming bind Intents to establish ArtifactHandlerServer to a client.
 */
public class GenericDavsService extends Service {
    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS, GenericDavsService.class);
    private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.DAVS);

    private ArtifactHandlerServer mArtifactHandlerServer;

    /**
     * onBind() is called when a component binds to this service and returns the appropriate
     * binder based on the intent that the component bound with.
     *
     * @param intent {@inheritDoc}
     * @return an ArtifactHandlerServer if the GET_DAVS_SERVICE intent was used, otherwise
     * returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (DEBUG) {
            Log.d(TAG, "onBind(" + intent + ")");
        }

        String action = intent.getAction();

        IBinder returnBinder = null;

        // Only GET_DAVS_SERVICE gets a binder; for any other action null is returned and the bind
        // gets no interface.
        if ("amazon.speech.intent.action.GET_DAVS_SERVICE".equals(action)) {
            returnBinder = mArtifactHandlerServer;
        }

        return returnBinder;
    }

    /**
     * onCreate() initializes the ArtifactHandlerServer.
     */
    @Override
    public void onCreate() {
        if (DEBUG) {
            Log.d(TAG, "onCreate");
        }
        super.onCreate();

        // The server is given the application context rather than the service, so it does not keep
        // a reference to the service instance.
        mArtifactHandlerServer = new ArtifactHandlerServer(getApplicationContext());

        if (DEBUG) {
            Log.d(TAG, "onCreate succeed");
        }
    }

    /**
     * Releases the ArtifactHandlerServer.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mArtifactHandlerServer = null;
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

    /**
     * Recursively deletes everything inside the given folder, keeping the folder itself.
     *
     * @param dir the folder whose contents are deleted
     */
    public static void deleteContents(File dir) throws IllegalArgumentException {
        if (dir == null) {
            throw new IllegalArgumentException("Specified folder is null");
        }

        // listFiles returns null when dir is not a readable directory, and then nothing is
        // deleted.
        File[] files = dir.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Children are emptied first because a directory must be empty before delete()
                    // succeeds. Failed deletes are not reported.
                    deleteContents(file);
                    file.delete();
                } else {
                    file.delete();
                }
            }
        }
    }
}
